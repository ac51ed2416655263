/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding checks. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand and save requests read as their source.
 * Cancel requests are caught in onStartCommand on the main thread, which marks the in-flight
 * PlaylistFile or Expander cancelled while the worker is still busy; the volatile fields carry
 * that state between the two threads.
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

// Сервис загрузки, расширения и сохранения списков воспроизведения
public class Audio304640_PlaylistManager extends IntentService {
    // Префикс extras Intent ключей
    private static final String EXTRA_PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.";

    /**
     * Обрабатываемые Intent действия
     */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Общие extras Intent ключи
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell
     * outcomes apart.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Age limit for a load in milliseconds; zero or less turns the staleness check off, and an
     * absent extra means 86400000, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Дополнительные extras Intent ключи, используемые при расширении списка (expanding of)
    public static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand intent's filename is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions.
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance; expand and save use it as their source,
     * and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist = null; // Текущий список

    // Статические методы для доступа к IntentService
    public static String getPrefix() {
        return "com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Использует ли в данный момент сервис PlaylistManager список
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving here and as loading in isLoading, since an expand can end
        // with a save when EXTRA_SAVE_AFTER_EXPANDING is set.
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * Reads the name last written by setStatus from the same preferences file and key; gives
     * UNKNOWN while nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // Helper method для создания Intent, который использует ACTION_LOAD
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio304640_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared with the main thread: onStartCommand and onDestroy mark it CANCELLED while the worker
     * may still be loading or saving it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel and not cleared anywhere here, so once set every later
     * load and expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled; // Флаг, указывающий на то, что операция является отмененной

    public Audio304640_PlaylistManager() {
        super(Audio304640_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist file that is saving is left running so the write can finish. Only a load in
        // progress is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // An expander still pending or running is cancelled so the worker's isCancelled check
        // after build reports CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra a one-day limit applies; newLoadIntent passes 0 to turn the limit
            // off.
            long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING; for null the error
            // broadcast carries no filename extra.
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {
                Playlist playlist = loadPlaylist(filename, maxage);

                // Checked before the result, because a cancel from the main thread may have landed
                // during the load; a cancelled expander from an earlier expand on this instance
                // also matches.
                if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist; the status stays FRESH as set by loadPlaylist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // PlaylistStatus tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING if the open failed or was cancelled.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already loaded or set; with none, the outer else reports
            // ERROR_EXPANDING with neither filename nor id.
            Playlist source = currentPlaylist;
            String playlistId = null;
            if (null != source) {
                playlistId = source.id;
                // Each array resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveExpandedPlaylist = false;
                // A null filename passes this check, so the save flag is still read and
                // savePlaylist later reports ERROR_SAVING; only an empty string suppresses the
                // save.
                if (!"".equals(filename)) {
                    saveExpandedPlaylist =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;
                // A cancel that arrived before the expand started stops it here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;

                } else if (null != source) {
                    Resources resources = this.getResources();
                    if (null != resources) {
                        // The expander starts from the source's id and name and copies its
                        // description, author, genre and artwork, so the expanded playlist keeps
                        // the source metadata.
                        expander = new Playlist.Expander(source.id, source.name);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.genre = source.genre;
                            expander.artwork = source.artwork;
                            // The four arrays are added as files, titles, descriptions and track
                            // types, and build produces the expanded playlist.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, since onStartCommand or onDestroy may have cancelled the
                // expander while tracks were being added.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save runs after the EXPANDED broadcast, so receivers hear of the expand
                    // even if the save then ends with an ERROR broadcast.
                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is handled; a null playlist or
            // an empty or missing filename ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Отмена обрабатывается в onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as each start arrives, so a cancel reaches the operation now
            // running on the worker instead of waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a pending or running expander.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass for queuing; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then persists its name under
     * STATUS; commit writes synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds the status set just before this call, such as ERROR_LOADING, CANCELLED_EXPANDING
        // or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String filename, long maxage) {        // Должно выполняться в сервисе
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled from the
        // main thread.
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {
            try {
                // Time is taken before the load, so a slow read does not add to the file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age =  currentTime - playlistFile.timestamp;
                    // With maxage 86400000 and a timestamp 90000000 ms before currentTime, age
                    // 90000000 exceeds the limit and the load ends STALE with null; a timestamp
                    // after currentTime gives a negative age and is stale too.
                    if ((maxage > 0) && (age < 0 || age > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // A cancelled or failed load skips this block and returns null with the status
                    // still LOADING.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Set again because the expand path arrives here with status EXPANDED, not SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistFile so that a cancel can reach it. onDestroy skips it while the
            // status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    // SAVED and the SAVED broadcast follow only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);

                }
            }
        }
    }
}
