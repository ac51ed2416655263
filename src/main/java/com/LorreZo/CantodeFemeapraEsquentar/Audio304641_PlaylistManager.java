/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome to other components through LocalBroadcastManager. Every step
 * also writes a status name to shared preferences, so the static query methods can report progress
 * without a service instance. A load reads a file, may reject it by age, and publishes the result
 * in the static currentPlaylist. An expand builds a new playlist from resource string arrays plus
 * that playlist's metadata, and can then save it. A cancel request is handled on the main thread
 * in onStartCommand, through the volatile fields the worker checks.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent receives queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread and touch the same fields.
 */
public class Audio304641_PlaylistManager extends IntentService {

    // Shared preferences file holding the last known status
    private static final String PREFERENCES_NAME = "com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager";

    // Prefix of intent actions and broadcast messages
    private static final String PREFIX = PREFERENCES_NAME + ".";

    // Intent actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    // Broadcast messages
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty, and a later request still sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    /**
     * Set only by the cancel action and never cleared, so every later request handled by this same
     * instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy used for broadcasts; the static getters read the copy that setStatus persists
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio304641_PlaylistManager() {
        super("Audio304641_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age turns off the age check in loadPlaylist; an intent without this
     * extra gets the 24-hour default instead.
     */
    static Intent getLoadIntent(Context context, String playlist) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio304641_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, playlist);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file. Only stale, missing and I/O
     * failures set a status here, so on a cancelled or failed file load the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent reading the file is not
                // counted in the age.
                long millis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                long ageMillis = millis - playlistFile.timestamp;
                // A maxAge of zero or less accepts any age. With maxAge 3600000 and a file saved
                // two hours earlier, ageMillis is 7200000, which exceeds the limit, so the result
                // is STALE; a timestamp in the future gives a negative age and is also stale.
                if (maxAge > 0) {
                    if (ageMillis < 0 || ageMillis > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any component; it returns UNKNOWN when no status
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return prefix of the intent actions and broadcast messages of this service
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist=playlist;}

    /**
     * Saves a specified {@link Playlist} to a specified file
     *
     * @param playlist the playlist to save
     * @param filename the filename of the saved file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = false;
        // A null playlist or a null or empty filename falls through to the error branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error block, so a successful save sends only the SAVED
                // broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                saveError = true;
            }
        } else {
            saveError = true;
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves it out of the intent.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it to fill the status extra.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the new status is in the preferences by the
                // time the next broadcast goes out.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status with an optional filename and playlist id. Null values are left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so callers set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status rather than the instance field, so they answer even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before the first intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file in the middle of saving is left alone so the save can finish; a load in progress
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform can deliver a null intent when it restarts the service.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 24 hours default
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Also catches a cancel that arrived during the load. Because cancelled and an earlier
            // cancelled expander persist in this instance, a later load in the same instance also
            // ends as CANCELLED_LOADING.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is published before the broadcast, so receivers that call
                // getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(playlistIntent);
                return;
            } else {
                Intent loadfailIntent = new Intent();
                loadfailIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadfailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the file load was cancelled or failed.
                loadfailIntent.putExtra(EXTRA_STATUS, status.name());
                loadfailIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(loadfailIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the expansion on one playlist even if setCurrentPlaylist replaces
            // it meanwhile.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs the save extra set to true and a filename that is not empty; a null filename
            // passes this check, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in a field so a cancel request or onDestroy can stop it while it
                    // builds.
                    expander = new Playlist.Expander(current.id, current.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = current.description;
                        expander.artwork = current.artwork;
                        expander.author = current.author;
                        expander.genre = current.genre;
                        // The four arrays are passed to the expander side by side, in the order
                        // files, titles, descriptions, track types.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during building is reported even when build() returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then currentPlaylist is replaced and receivers get
                // the new id.
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    // Runs in the same request, so the status moves from EXPANDED through SAVING
                    // to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again only when its arguments are valid; otherwise it moves
            // straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * The cancel action is caught here on the main thread because a queued intent would wait
     * behind the work it is meant to stop. Its action string equals PREFIX plus "action.CANCEL".
     * stopSelf() leads to onDestroy, which cancels the file and expander as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent matches none of its branches for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
