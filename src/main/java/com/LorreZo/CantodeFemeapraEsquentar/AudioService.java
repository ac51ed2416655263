/*
 * A started and bound service that holds the current Playlist and at most one MediaPlayer.
 * onStartCommand turns action intents into state changes. play() builds a new player for each
 * track and prepares it asynchronously, and the player callbacks move the state on to Playing or
 * Stopped. Each state change is copied into playlist.state and announced as STATE_CHANGED, along
 * with TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR broadcasts. A PLAY for
 * a playlist the service does not hold fires the supplied PendingIntent and waits for the static
 * onPlaylistLoaded callback. Remote tracks play from a stored cache file when one exists.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it and send it the PLAY,
 * PAUSE, STOP, NEXT and PREV actions; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum State {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for the playlist managers' static callbacks.
     */
    private static volatile AudioService instance;

    /**
     * Track played when PLAY names no TRACK_INDEX, and by setPlaylist while autoPlay is on.
     */
    public int startIndex;
    /**
     * When true, setPlaylist starts playing startIndex as soon as a playlist is given.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True when a remote track plays from its URL instead of a cached file; asset tracks set it to
     * false.
     */
    private boolean streaming;
    /**
     * A PLAY request for a playlist the service doesn't hold waits here for that playlist.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Main-thread handler. The static playlist callbacks post here, so service fields are only
     * changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given, so the fallback is startIndex: PLAY without an index
            // while startIndex is 2 plays track 2.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index < 0) {
                index = startIndex;
            }
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load starts only when the request carries both an id and a load intent and the id
            // differs from the held playlist. Otherwise the held playlist is used, even when an id
            // was given.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request and nothing plays.
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(State.Playing);
            } else {
                playChosen(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports false, nothing changes.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                step();
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                step();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Static, so callers need no reference to the service. It does nothing while no service is
     * running, and otherwise hands the playlist to the instance through the main-thread handler.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(() -> service.takePendingPlaylist(loaded));
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePendingPlaylist(Playlist loaded) {
        // Only the playlist that was asked for is taken. A different one, or one arriving after
        // the request was served (pendingPlaylistId is null then), is ignored.
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            playChosen(pendingTrackIndex);
        }
    }

    /**
     * A track the user chooses leads the shuffle order, so that every other track plays once after it.
     */
    private void playChosen(int index) {
        // An unplayable index skips the reshuffle, and play then ignores it as well.
        if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.isPlayable(index)) {
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        play(index);
    }

    /**
     * After NEXT or PREV: while stopped only the current track moves; otherwise the new track plays.
     */
    private void step() {
        // While stopped no player is built, but listeners still get TRACK_CHANGED so the display
        // shows the new current track.
        if (state == State.Stopped) {
            currentItem = playlist.getCurrentItem();
            sendBroadcast("broadcast.TRACK_CHANGED", null, null);
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        // A missing playlist or an unplayable index leaves the current player and state untouched.
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released before a new one is made, so only one exists and the
        // callbacks always belong to the current track.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "audio" and url "a.mp3" give the asset path "audio/a.mp3"; a
                // null or empty folder uses the url alone.
                String path = (folder != null && !folder.isEmpty() ? folder + "/" : "") + currentItem.url;
                // setDataSource no longer needs the descriptor once it returns, so closing it here
                // does not stop playback.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else {
                // A remote file already in the audio cache plays from there.
                String cached = getCachedPath(currentItem.url);
                streaming = (cached == null);
                player.setDataSource(streaming ? currentItem.url : cached);
            }
            // The state and track broadcasts go out before prepareAsync, so listeners see
            // Preparing and the new title while the track buffers.
            setState(State.Preparing);
            sendBroadcast("broadcast.TRACK_CHANGED", null, null);
            sendBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", getNowPlayingText());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            sendBroadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, currentItem.url));
        }
    }

    private String getCachedPath(String url) {
        // Only the map registered as "audio_cache.dat" is checked. An entry marked stored whose
        // file no longer exists counts as not cached, and the track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(url)) {
            String path = cache.getPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // On completion the playlist chooses the next track through an AUTOMATIC advance; when it
        // returns false the service stops.
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        sendBroadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, currentItem.url));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so anything holding the Playlist can read it
            // without the service.
            playlist.state = newState;
        }
        sendBroadcast("broadcast.STATE_CHANGED", "extra.STATE", newState.name());
    }

    private void sendBroadcast(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(PREFIX + extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    void seekTo(int position) {
        // Seeking works only while Playing or Paused. During Preparing or Stopped the call is
        // ignored and nothing is broadcast.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    int getPosition() {
        // -1 means no track is loaded, either Stopped or still Preparing.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    State getState() {
        return state;
    }

    String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.url;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // With autoPlay on, a new playlist starts at startIndex at once; otherwise it waits for a
        // PLAY request.
        if (autoPlay && playlist != null) {
            play(startIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not kept, and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean isIdle() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isStreaming() {
        // A stopped service never reads as streaming, even though the flag still holds the last
        // track's value.
        return streaming && state != State.Stopped;
    }

    boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }
}
