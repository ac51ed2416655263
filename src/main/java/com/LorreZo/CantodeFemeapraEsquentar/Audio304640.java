package com.LorreZo.CantodeFemeapraEsquentar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons wired up in onCreate and as the TrackAdapter's
 * click and menu listener, so user input arrives through onClick, onTrackClick, onTrackMenu and
 * onContextItemSelected.
 */
public class Audio304640 extends AndromoActivity
        implements View.OnClickListener,
        TrackAdapter.TrackClickListener,
        TrackAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Context menu group ids. onTrackMenu puts the row position in each item's id, so
     * onContextItemSelected reads the action from the group and the target row from the item id.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 cover streaming, caching and play-state actions; onContextItemSelected
     * handles them with the same group-plus-position scheme as the groups above.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_REMOTE_STREAM = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_CACHE_STREAM = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_STOP_CACHING = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAY_LOCAL = 14;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PLAY_CACHED = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE_PLAY = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_STOP_PLAY = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_RESET_PLAY_POSITION = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ID_DELETE_CACHED = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Dialog
     * ids and menu group ids are separate id spaces, so DIALOG_TRACK_INFO sharing the value 2 with
     * the notification group does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the material theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set only when onToolbarSwatchReady receives a real colour, that is anything other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * across recreation, and is compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;
    /**
     * Obtained from the binder's serviceReference in onServiceConnected and cleared in onDestroy,
     * so it is null before the first connection; nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Package-private because CacheSyncTask reads it through its activity field from a background
     * thread.
     */
    AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on each cache connection and cancelled in onStop, so a sync does not
     * outlive the started state.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied when
     * the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings stage the dialog's content. They are filled before showDialog and
     * saved in the instance state so a recreated dialog shows the same text; an empty or null
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null while a fetch is under way, and saved as a
     * Parcelable so a recreated activity can start the fetch again when the progress dialog is
     * prepared.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    PendingTask infoTask;
    /**
     * URL of the last stream whose info page failed to load. isNewHtml compares against it so the
     * same failing stream is not fetched again. Marked volatile because the loader's onError
     * callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe an expandable list; decides between manager loading and
     * building from resources, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshSpinner falls back to spinnerPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then. Also survives recreation through the saved state.
     */
    private boolean spinnerPending;
    /**
     * Keeps the refresh action in the options menu; true only for expandable playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, and its saved value decides whether a recreated activity loads with a zero max
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Replaced wholesale in three places: by the service's own instance when they hold the same
     * list, by the manager's loaded or expanded list, or by a list built from resources. It stays
     * null for an expandable list until the manager delivers one.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * View references looked up lazily by their setters; onStop clears seekBar and trackTitleView
     * so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until AccentColors.getAccentColor runs in onCreate.
     */
    int accentColor = -1;
    /**
     * -1 means no ringtone request is pending. Both are set before any permission dialog or
     * settings screen is shown and read back when the result arrives, since those results come
     * back asynchronously.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors; activeColor is used for playback controls and
     * text, inactiveColor for mode indicators that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the connection arrives; bindRequested is set when bindService is
     * called. onStart checks both so it does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags that gate the track context menu entries and their handlers; a handler whose flag is
     * false does nothing.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread; track info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the
     * activity's and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist is reconciled, so they first reflect
            // whatever the service is doing now.
            refreshControls();
            // A service already paused on this list gets the blinking time straight away, as the
            // Paused broadcast may have been sent before this receiver existed.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            // Reconciliation needs both lists; for an expandable playlist that is still loading,
            // the PlaylistManagerReceiver does this work later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds a non-empty list that is the same playlist as
                    // this one, the activity adopts the service's object. Both then share the
                    // current index, order and player state, and the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each setPlaylist call in this class is followed by resetting startIndex
                        // to 0, and here autoplay is also switched off so only an explicit play
                        // request starts a track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it takes the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending, which would play from
                // index 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators show the modes saved in preferences, not the service's, so a reconnect
            // keeps the user's last choice on screen.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true, so onStart does not bind again; the existing binding
            // remains registered until onStop unbinds it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects the cache files and then starts a
     * CacheSyncTask over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file calls run before the sync task starts, and the task reads entries
            // through containsItem and getCacheItem.
            cacheService.changeCache("audio_cache.dat");
            cacheService.preloadCache("Audio304640_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this reference rather than
            // copies, so it sees the fields as they are while it runs.
            cacheTask.activity = Audio304640.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips visibility. blinkVisible holds the state to apply on the next tick.
        @Override
        public final void run() {
            // Does nothing while the label is not yet looked up, so a blink started early has no
            // effect until setCurrentTimeText has found the view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position and, while the service is
     * playing, reposts itself on the seek bar one second later; once playback stops the chain
     * ends. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows the label as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as title followed by whichever of album, artist and year are non-empty in
     * brackets, then the URL when the item is shareable. Example: title Song, empty album, artist
     * Band, year 1999 gives "Song (Band, 1999)", plus " " and the URL if shareable. Without a
     * title the URL alone is used. The result is always wrapped in the listening_to format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only when at least one detail exists, so a title with no
                // details is used bare.
                if (hasAlbum || hasArtist || hasYear) {
                    text += title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text += title;
                }
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            } else if (audioItem.url != null) {
                if (audioItem.url.length() > 0) {
                    text += audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * primaryColor -1 means no swatch colour, so the controls background keeps its layout colour;
     * the text colour is applied either way, with -1 making applyThemeColors derive one from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only when the material theme is in use.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304640_activity_title);
    }

    /**
     * Stores the request first, because both the rationale dialog and the system permission prompt
     * return asynchronously. The menu type 1, 2 or 3 doubles as the permission request code so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private void handleRingtoneRequest(int type, int position) {
        this.pendingType = type;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the app's own dialog explains
            // the request and only its OK button asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int item) {
                        // Any button but the positive one counts as a refusal and clears the
                        // pending request.
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio304640.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt is shown directly and the request stays
            // pending until its result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu types 1, 2 and 3 map to the RingtoneManager types ringtone, notification and alarm.
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is cleared once it has been carried out with the permission already held.
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAge is passed through in
     * milliseconds; onCreate and onRestart use 86400000, which is 24 hours, and onCreate uses 0
     * when track info is being restored.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.action.LOAD",
                null, this, Audio304640_PlaylistManager.class);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILENAME", "Audio304640_playlist.json");
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * TrackInfo.empty() is compared by reference. For it, or for null, only the item's title is
     * shown.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        if (info != null && info != TrackInfo.empty()) {
            // Example: a TrackInfo whose description is Jazz turns title Radio into Radio, a blank
            // line, then Jazz; an empty description leaves just Radio.
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + lineSep + lineSep + info.getDescription() : item.title;
            // Five lines, one each for online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSep)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so values from an earlier track do not reappear;
        // onPrepareDialog hides sections whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a loader's callback. It drops the task references at once, then posts the dialog
     * work to the main-thread handler, where the progress dialog is replaced by the info dialog
     * with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so a later
                    // showDialog(DIALOG_PROGRESS) builds it anew.
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE keeps the
     * current icon with the active tint. A missing indicator view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveColor;
                    break;
                case SHUFFLE:
                    tint = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffles when switching
     * on, saves the mode under PLAYLIST_MODE and optionally shows a toast. When the two lists are
     * the same object the first block has already shuffled it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String announcement) {
        Playlist service;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            service = this.audioService.getPlaylist();
        } else {
            service = null;
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks;
                if (this.playlist == null) {
                    sameTracks = true;
                } else {
                    // The service's list is shuffled here only when the activity has no playlist
                    // or hasSameTracks reports the two lists differ.
                    sameTracks = !service.hasSameTracks(this.playlist);
                }
                if (sameTracks) {
                    service.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value at once,
                // for example when onPrepareOptionsMenu runs next.
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * OFF and ONE_TRACK differ in icon and tint; ONE_TRACK shows the repeat-one icon in the active
     * colour. The colour filter set last is the one the view keeps.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setPlaylistMode: service first, then the activity's list, the indicator, the
     * REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id; the separate
     * cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's list; in every other
     * case play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the path the
     * cache service gives for that name. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Example: with lastBadHtml holding a stream URL, that same URL returns false and any other
     * non-null URL returns true; a null URL returns false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system screen for this
     * package with request code 50; onActivityResult then checks the permission and resumes the
     * pending request.
     */
    private void requestWriteSettings(int type, int listPosition) {
        this.pendingType = type;
        this.pendingPosition = listPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int item) {
                switch (item) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own toggle.
                        settingsIntent.setData(Uri.parse("package:com.LorreZo.CantodeFemeapraEsquentar"));
                        Audio304640.this.startActivityForResult(settingsIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's index is worked out below only when the service's list relates to
                // either the activity's current list or the new one.
                Playlist.resetRandom();
                // When the service's list is unrelated to both the old and the new list, the
                // service keeps what it is playing.
                if (!servicePlaylist.matches(this.playlist) && !servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept when the new list holds the item the service is
                // playing at that index. Otherwise that item is looked up in the new list, first
                // with indexOf and then by URL, so a reloaded copy of the same track is still
                // found. For example, if the playing track's URL now sits at position 5, index
                // becomes 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOf(current.url);
                        }
                    } else {
                        index = -1;
                    }
                }
                // isPlayable guards the index, so -1 or an out-of-range value leaves the new
                // list's own index alone.
                if (newPlaylist.isPlayable(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied too, so the reloaded list carries the service's playing
                // or paused state.
                newPlaylist.state = this.audioService.getState();
            }
            // Also reached when the service had no list at all, in which case it takes the new
            // list unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * color -1 means derive the active colour from the toolbar_theme attribute; if that attribute
     * is 0 too, the previous activeColor is kept. The inactive colour is derived from the theme's
     * icon colour against the active one, or equals the active colour when there is no toolbar
     * theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getDefaultColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // Starts equal to the active colour so the indicators still get a tint without a toolbar
        // theme.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getIconColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                    this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * type is a RingtoneManager type, as in getSoundTypeName. External storage must be mounted and
     * live streams cannot be set. A ringtone also needs telephony, while notification and
     * alarm sounds do not.
     */
    private void setAsSound(int listPosition, int type) {
        AudioItem item;
        String state = Environment.getExternalStorageState();
        // Sound setting needs mounted external storage; every failure below ends in a long toast
        // naming the cause.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                if (this.playlist.isPlayable(listPosition)) {
                    item = this.playlist.getItem(listPosition);
                } else {
                    item = null;
                }
                // A position that is not playable leaves item null and falls to the
                // could-not-get-item toast.
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The work is handed to SetRingtoneService with the item, the playlist's
                        // folder and the RingtoneManager type; its RINGTONE_SET and ERROR
                        // broadcasts come back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Moves the list's index first, then resolves the item through the adapter; with no adapter or
     * no service nothing is sent. startService carries the play action and index, and binding
     * follows only if not already bound, in which case onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshControls take the title from the service
            // instead of keeping the old text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Binds with the same play intent and marks the bind as requested so onStart does
                // not bind again.
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The skeleton
     * playlist carries the key, expand mode, saved shuffle and repeat modes and owner class; the
     * manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR. The refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio304640_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio304640/playlist_787485_633959_304640";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();
        // The skeleton is placed in the manager's static slot before the service is started.
        Audio304640_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304640_track_files);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304640_track_titles);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304640_track_descriptions);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304640_track_types);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILENAME", "Audio304640_playlist.json");
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and afterwards only points it at the current playlist,
     * then scrolls to the row saved by savePlaybackState. A pending auto-play then starts only
     * when the service is idle, or paused on a different list, so a paused track of this list is
     * not overridden.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new TrackAdapter(this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio304640));
        } else {
            TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity class, separate from the file returned by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean sameList;
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(this.autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so it does not
                // fire again on a later load.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request there is nothing more to do, and autoPlayPending is
                // already false.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file for the shuffle and repeat modes; the scroll row and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LorreZo.CantodeFemeapraEsquentar.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent; valueOf throws for a stored name that is
     * not a RepeatMode. The fallback to the playlist, the service and then OFF is used only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the list's
     * player state and current index. Called from onPause and before a refresh so the list can
     * scroll back after reloading.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds the same playlist as this one, in any player state. Most UI updates
     * depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the system settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is the only case reported as no telephony.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * If the menu item is not there yet, spinnerPending makes onCreateOptionsMenu start the
     * spinner later.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.spinnerPending = false;
            return;
        }
        this.spinnerPending = true;
    }

    /**
     * Looks up the seek bar if needed, then sets it and the time label back to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears spinnerPending even without a menu item, so a deferred spinner is not started later.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.spinnerPending = false;
    }

    /**
     * Looks the seek bar up again each time, since onStop clears it. When the service is not on
     * this list everything is reset to zero and no_track; otherwise the bar gets the track's
     * duration and position, the labels are set, the progress updater starts if playing and a seek
     * listener is installed.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeAnimation();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    // The bar's maximum is the service's duration, in the same units as the
                    // positions given to setProgress and TimeFormatter.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when there is no cached view or the
                    // current text is empty or no_track, so a newer broadcast title is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int progress = this.audioService.getPosition();
                    String positionText;
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        positionText = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    progress = this.audioService.getDuration();
                    if (progress != -1) {
                        setTotalTimeText(TimeFormatter.format(progress));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second updater chain; it stops by itself once the service
                    // stops playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code also fires this
                        // listener and is ignored. While the service is on another list the label
                        // moves but playback is not touched.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the activity's list in the manager's static slot, then asks the manager to write it to
     * the JSON file; PLAYLIST_SAVED or ERROR comes back as a broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.action.SAVE",
                null, this, Audio304640_PlaylistManager.class);
        intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILENAME", "Audio304640_playlist.json");
        Audio304640_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Forces the label visible after stopping, so it is not left hidden midway through a blink.
     */
    private void resetTimeAnimation() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the saved preferences, which setPlaylistMode and setRepeatMode keep
     * up to date.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a playable row. Each item's id is the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isPlayable(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching
            // setAsSound's own check.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If the permission is now granted
        // the pending request resumes, which then goes through the storage permission check;
        // otherwise it is dropped. Example: a ringtone request for row 4 resumes as
        // handleRingtoneRequest(1, 4).
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingPosition == -1)) {
                    handleRingtoneRequest(this.pendingType, this.pendingPosition);
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            // Play hands the activity's list to the service and starts it at the list's current
            // index, or 0 without a list, so play always follows the activity's selection.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is on this list the step is done by the service; otherwise
                // only the list's index moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode rather than the playlist's field, so it works before
                // any playlist exists.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position; -1 and groups not listed go to the superclass. A listed
     * group whose conditions fail breaks to the final return true, so the event is consumed
     * anyway.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE:
                    if (this.showRingtoneMenu) {
                        // The system settings permission is checked first; handleRingtoneRequest
                        // then checks the storage permission, so up to two prompts may come before
                        // the sound is set.
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_ALARM:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_SHARE:
                    if (this.showShareMenu) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String contentText = buildShareText(audioItem);
                                // An empty share text falls back to the accent colour's name.
                                if (contentText.length() == 0) {
                                    contentText = getString(R.string.listening_to, AccentColors.getAccentName(this, this.accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Setting pendingTrack and showing the progress dialog starts the
                            // fetch in onPrepareDialog.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Queues a download of a remote, non-live track with a PendingIntent that later
                // plays it at this position. The play intent carries the playlist id, the manager
                // prefix, the title if any and a nested PendingIntent that reloads the saved list,
                // since the activity may be gone by the time the download finishes.
                case AUDIO_CONTEXT_MENU_GROUP_ID_REMOTE_STREAM:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // UniqueIds.next(). PendingIntents that differ only in their extras
                            // are otherwise treated as the same one.
                            int delayedActionCode = UniqueIds.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntentTemplate = new Intent("com.LorreZo.CantodeFemeapraEsquentar.audio.action.PLAY", null, this, AudioService.class);
                            playIntentTemplate.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", position);
                            playIntentTemplate.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntentTemplate.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntentTemplate.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_MANAGER_PREFIX", Audio304640_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntentTemplate.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio304640_PlaylistManager.newLoadIntent(this, "Audio304640_playlist.json");
                            playIntentTemplate.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            // Flags 0 with a fresh request code gives a PendingIntent for this
                            // request only.
                            PendingIntent delayedIntent = PendingIntent.getService(this, delayedActionCode, playIntentTemplate, 0);
                            if (delayedIntent != null) {
                                // A bound cache service queues the download directly; otherwise a
                                // DOWNLOAD intent with autoplay starts the cache service.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(audioItem.url, false, true, delayedIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY_INTENT", delayedIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_CACHE_STREAM:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Plain caching: same remote, non-live condition as above, but without
                        // autoplay.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_STOP_CACHING:
                    // Cancelling needs a bound cache service; without one the item breaks out and
                    // the event is still consumed.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_PLAY_LOCAL:
                case AUDIO_CONTEXT_MENU_GROUP_ID_PLAY_CACHED:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE_PLAY:
                    // Pause and stop act only when this row is the current track of the list the
                    // service is playing; for any other row nothing is sent.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_STOP_PLAY:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_RESET_PLAY_POSITION:
                    // When the row is the current track of the service's list, playback seeks to 0
                    // and any cached progress is reset; for other rows only the cached progress is
                    // reset, which needs the cache service. The rows are redrawn when something
                    // changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean serviceUpdate = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                            }
                            serviceUpdate = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                            serviceUpdate = true;
                        }
                        if (serviceUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_GROUP_ID_DELETE_CACHED:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the cache service to do it.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.url);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist reaches the adapter, saved state is restored before
     * deciding how to load, and the theme colours are applied last once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio304640_activity_title);
        // The music_controls stub is filled with the music_controls layout. View.NO_ID leaves the
        // inflated root with its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view the stub is hidden and the button lookups below find
            // nothing.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the recycler itself, so RecyclerView can skip a full relayout
        // on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only looked up once per instance; the share fallbacks use it.
        if (this.accentColor == -1) {
            this.accentColor = AccentColors.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending track marks a fetch in progress, which also makes a fresh load
            // use a zero max age below.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should start automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load already running from an earlier instance is not started again; its
        // PLAYLIST_LOADED broadcast will reach this instance's receiver after onStart.
        if (Audio304640_PlaylistManager.isLoading(this)) {
            // On recreation the expandable and refresh flags come from saved state; only a fresh
            // start computes them from the resources.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio304640_track_types, R.array.Audio304640_track_files);
                this.playlistExpandable = expandable;
                this.refreshActionNeeded = expandable;
            }
            if (Audio304640_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Not loading yet: expandable lists go through the manager, others are built from the
            // resource arrays right away.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304640_track_types, R.array.Audio304640_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A list that is not expandable is built from resources here and handed to the
                // adapter at once, before any service connection.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio304640/playlist_787485_633959_304640";
                builder.withResources(this, R.array.Audio304640_track_files, R.array.Audio304640_track_titles, R.array.Audio304640_track_descriptions, R.array.Audio304640_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 lets the theme decide the colours; onToolbarSwatchReady may override them later with
        // swatch colours.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int item) {
                        // Closing by OK or cancel clears the flag, so a later recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates a
                // fresh one; with no running task the cancel only closes it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills the title and five optional sections, each a heading, a divider
     * line and a text, hiding all three when the text is null or empty. For example, an empty
     * artist hides the artist heading, line and text. For the progress dialog it starts the fetch
     * for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title string.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                View artistH = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistR = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistV = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistH != null) {
                        artistH.setVisibility(View.GONE);
                    }
                    if (artistR != null) {
                        artistR.setVisibility(View.GONE);
                    }
                    if (artistV != null) {
                        artistV.setVisibility(View.GONE);
                    }
                } else {
                    if (artistH != null) {
                        artistH.setVisibility(View.VISIBLE);
                    }
                    if (artistR != null) {
                        artistR.setVisibility(View.VISIBLE);
                    }
                    if (artistV != null) {
                        artistV.setText(this.trackInfoArtist);
                        artistV.setVisibility(View.VISIBLE);
                    }
                }
                View albumH = this.trackInfoView.findViewById(R.id.album_heading);
                View albumR = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumV = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumH != null) {
                        albumH.setVisibility(View.GONE);
                    }
                    if (albumR != null) {
                        albumR.setVisibility(View.GONE);
                    }
                    if (albumV != null) {
                        albumV.setVisibility(View.GONE);
                    }
                } else {
                    if (albumH != null) {
                        albumH.setVisibility(View.VISIBLE);
                    }
                    if (albumR != null) {
                        albumR.setVisibility(View.VISIBLE);
                    }
                    if (albumV != null) {
                        albumV.setText(this.trackInfoAlbum);
                        albumV.setVisibility(View.VISIBLE);
                    }
                }
                View yearH = this.trackInfoView.findViewById(R.id.year_heading);
                View yearR = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearV = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearH != null) {
                        yearH.setVisibility(View.GONE);
                    }
                    if (yearR != null) {
                        yearR.setVisibility(View.GONE);
                    }
                    if (yearV != null) {
                        yearV.setVisibility(View.GONE);
                    }
                } else {
                    if (yearH != null) {
                        yearH.setVisibility(View.VISIBLE);
                    }
                    if (yearR != null) {
                        yearR.setVisibility(View.VISIBLE);
                    }
                    if (yearV != null) {
                        yearV.setText(this.trackInfoYear);
                        yearV.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastH = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastR = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastV = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastH != null) {
                        shoutcastH.setVisibility(View.GONE);
                    }
                    if (shoutcastR != null) {
                        shoutcastR.setVisibility(View.GONE);
                    }
                    if (shoutcastV != null) {
                        shoutcastV.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastH != null) {
                        shoutcastH.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastR != null) {
                        shoutcastR.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastV != null) {
                        shoutcastV.setText(this.trackInfoShoutcast);
                        shoutcastV.setVisibility(View.VISIBLE);
                    }
                }
                View descH = this.trackInfoView.findViewById(R.id.description_heading);
                View descR = this.trackInfoView.findViewById(R.id.description_line);
                TextView descV = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descH != null) {
                        descH.setVisibility(View.GONE);
                    }
                    if (descR != null) {
                        descR.setVisibility(View.GONE);
                    }
                    if (descV != null) {
                        descV.setVisibility(View.GONE);
                    }
                    // The description is the last section, so an empty one ends the method here.
                    return;
                }
                if (descH != null) {
                    descH.setVisibility(View.VISIBLE);
                }
                if (descR != null) {
                    descR.setVisibility(View.VISIBLE);
                }
                if (descV != null) {
                    descV.setText(this.trackInfoDescription);
                    descV.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted to the scroll view so the saved offset is applied after the
                        // current layout pass instead of before the text is measured.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Preparing the progress dialog starts the fetch for pendingTrack. pendingTrack is set
            // by the track info menu item or restored from saved state.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams load their info page with TrackInfoLoader, unless the URL is the
                // last one that failed, in which case the dialog shows the item's title and
                // description without stream details.
                if (track.source.isLive()) {
                    if (isNewHtml(track.url)) {
                        this.pendingTrack = track;
                        TrackInfoLoader.Listener streamListener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onLoaded(TrackInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only page and fetch errors record the URL, so other errors allow
                                // a retry next time.
                                if (errorCode == TrackInfoLoader.ERROR_PAGE || errorCode == TrackInfoLoader.ERROR_FETCH) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        TrackInfoLoader streamInfoTask = new TrackInfoLoader(streamListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(track.url);
                        return;
                    }
                    showTrackInfo(track, TrackInfo.empty());
                    return;
                }
                this.pendingTrack = track;
                // Shared by the asset and file paths. A null result becomes an empty SongInfo, and
                // the dialog is swapped on the main thread with the tag title preferred over the
                // list title.
                SongInfoListener metadataListener = new SongInfoListener() {
                    @Override
                    public void onSongInfo(SongInfo songInfo) {
                        final SongInfo info = (songInfo != null ? songInfo : new SongInfo());
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : track.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors from the APK's asset folder; any other URL
                // goes to AudioFileTask.
                if (track.isAsset()) {
                    AssetTask assetInfoTask = new AssetTask(metadataListener);
                    this.infoTask = assetInfoTask;
                    try {
                        String fileName = track.url;
                        // A restored fetch may come before an expandable list has loaded.
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                        // Example: folder audio and file a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves a.mp3 alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Audio304640.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                AudioFileTask htmlInfoTask = new AudioFileTask(metadataListener);
                this.infoTask = htmlInfoTask;
                htmlInfoTask.execute(track.url);
                return;
            }
            // Without a pending track there is nothing to fetch, so the dialog is removed on the
            // next main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action goes into the toolbar when there is room; without the flag it is
        // removed altogether.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; a spinner asked for before the menu
        // existed starts now.
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.spinnerPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also sees the item; the shuffle entries apply their
     * mode and still pass the item on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when it is playable; otherwise a toast says
                // there is none.
                if (this.playlist != null && this.playlist.isPlayable(this.playlist.getCurrentIndex()) && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding so refreshPlaylistAdapter can return to
                // it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries do nothing and the item goes to the
                // superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The text comes from the service's current title, plus the URL when the item has
                // details. With no track it comes from the list's current item, and empty text
                // falls back to the accent colour's name.
                String contentText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or the no_track
                    // placeholder.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (contentText.length() > 0) {
                            contentText = contentText + " ";
                        }
                        contentText = contentText + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    contentText = buildShareText(this.playlist.getCurrentItem());
                }
                if (contentText.length() == 0) {
                    contentText = getString(R.string.listening_to, AccentColors.getAccentName(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row and player state are saved each time the activity leaves the foreground.
        savePlaybackState();
        this.retaining = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved modes each time the menu is shown, so they
        // follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatModeResourceId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type passed by handleRingtoneRequest, and 3 maps to the
        // alarm type. grantResults is empty when the request was interrupted. The pending
        // request is cleared after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from the field, since the request code only carries the
                    // type.
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload. A list the manager last expanded is expanded again; a
        // saved one is loaded with a 24-hour max age; any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio304640_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause resets it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an active fetch is saved, so a null key on restore means nothing was pending.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog view, so the restored dialog opens at the same
        // place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.spinnerPending);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible: binds both services, registers the three
        // receivers and refreshes the controls; onStop undoes all of it.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bindService before onServiceConnected sets serviceBound.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent bindIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is false until the connection arrives, so this bind runs on each start before
        // that.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are created and registered only while their field is null; onStop
        // unregisters them and nulls the fields, so a restart registers them again once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.broadcast.STATE_CHANGED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.POSITION_CHANGED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.TRACK_CHANGED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio304640_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting for its connection is released too. Both flags are reset so the
        // next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onStart leaves the cache connection bound or waiting to connect, so it is released
        // whether or not it has connected.
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next refreshControls and setTrackTitle look them up
        // afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears spinnerPending, so a spinner from before stopping is not restarted by a
        // later menu build.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the activity's, takes the
     * saved modes and is handed to the service; a missing saved list triggers an expand; errors
     * affect only the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is updated only if it exists
                // and holds no list or the same list as the old one. A null service also keeps the
                // setPlaylist call below from running.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio304640_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved preferences override whatever modes the stored list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter refresh, so any auto-play in
                    // refreshPlaylistAdapter sees the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list yet, so the list is built from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expanded = Audio304640_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                hideRefreshSpinner();
                return;
            }
            if (!"com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LorreZo.CantodeFemeapraEsquentar.Audio304640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name. Only ERROR_EXPANDING changes the UI,
                // by hiding the spinner.
                String status = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status name is not a PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service plays a different list, so another screen's playback does not move this one's seek
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.STATE");
                intent.getIntExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the position
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeAnimation();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and clears the title, but leaves no_track in
                        // place.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeAnimation();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls sets the duration and restarts the one-second updater
                        // for the new playback.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetTimeAnimation();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redraws the rows after any state change so each row's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is replaced by an empty string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.TRACK_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.LorreZo.CantodeFemeapraEsquentar.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LorreZo.CantodeFemeapraEsquentar.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through it.
         */
        Audio304640 activity;

        /**
         * Walks the playlist checking isCancelled between items. With a service, each cached entry
         * is matched against its file and play state; without one only file state is checked.
         * Returns whether any entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            int i;
            int count;
            AudioItem playItem;
            CacheItem cacheItem;
            boolean dataChanged = false;
            Playlist currentPlaylist = this.activity.playlist;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // cacheAllowed decides whether cached files count as present. downloadAllowed
                // decides whether queued downloads may start.
                boolean cacheAllowed = ConnectivityUtils.isCacheAllowed();
                boolean downloadAllowed = ConnectivityUtils.isAutoDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.createEmpty() is used as the
                    // current item so that no row matches it.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.createEmpty();
                    count = this.activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        playItem = this.activity.playlist.getItem(i);
                        if (playItem != null) {
                            String url = playItem.url;
                            // With an empty current item this is false for every row, so no row is
                            // treated as playing.
                            boolean sameTrack = playItem.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(url)) {
                                cacheItem = this.activity.cacheService.getCacheItem(url);
                                // Example: a stored entry whose file was deleted, or while caching
                                // is not allowed, is marked not downloaded. A DOWNLOADED entry not
                                // yet marked stored is marked stored if its file exists, otherwise
                                // reset to NONE.
                                if (cacheItem.stored) {
                                    if (!(cacheAllowed && this.activity.cachedFileExists(url))) {
                                        this.activity.cacheService.markDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.cachedFileExists(url)) {
                                        this.activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads start only when downloadAllowed and the item is
                                // downloadable and not a stream.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (playItem.isRemote() && !playItem.source.isLive()) {
                                        this.activity.cacheService.download(playItem.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    this.activity.cacheService.updateStatus(url, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left
                            // alone.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheStatus playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.updateStatus(url, playState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no play state, so only stored and downloaded
                    // entries are checked against their files.
                    count = this.activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        playItem = this.activity.playlist.getItem(i);
                        if (playItem != null) {
                            String url = playItem.url;
                            if (this.activity.cacheService.containsItem(url)) {
                                cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.stored) {
                                    if (cacheAllowed && this.activity.cachedFileExists(url)) {
                                        continue;
                                    }
                                    this.activity.cacheService.markDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.cachedFileExists(url)) {
                                        this.activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object dataChanged) {
            // The Boolean from doInBackground decides whether the rows are redrawn; nothing
            // happens after cancellation or when the recycler is gone.
            Boolean changed = (Boolean) dataChanged;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
