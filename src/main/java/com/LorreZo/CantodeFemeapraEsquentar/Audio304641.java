/*
 * Drives one audio playlist screen. It obtains the playlist, lists it, and sends play, pause,
 * seek, shuffle and repeat requests as intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of remote tracks. Playlists that can expand are
 * loaded, expanded and saved by Audio304641_PlaylistManager, and its results come back as local
 * broadcasts. Playback changes return through AudioServiceReceiver and a once-a-second position
 * poll, which update the seek bar, times and title. The activity and the service share one
 * Playlist object where they can, so the current index and modes stay in step.
 */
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
import android.content.res.AssetFileDescriptor;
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
 * Displays and plays audio.
 */
public class Audio304641 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Builds the analytics event name by lowercasing the fixed word and adding a suffix, which
	 * gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for one item and wraps it in the listening_to string. With a title, any
	 * artist, album and year that are present are added in parentheses, in that order, separated
	 * by commas. A shareable item then gets its URL after a space. For example, title "Song",
	 * artist "Band" and year "1999" with no album give "Song (Band, 1999)". Without a title the
	 * URL alone is used. A null item, or an empty title with an empty URL, leaves the inner text
	 * empty, but the wrapped resource string is still returned.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one detail exists, so a bare title
				// stays as it is; album without artist gives "Song (Album)".
				if (haveArtist || haveAlbum || haveYear)
				{
					text += " (";
					if (haveArtist)
					{
						text += artist;
						if (haveAlbum)
						{
							text += ", " + album;
						}
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}

				if (audioItem.isShareable())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.url;
				}
				description = text;
			}
			else
			{
				// An untitled item falls back to its URL; an empty or null URL leaves description
				// as the empty string.
				text = audioItem.url;
				if (text != null && text.length() > 0)
				{
					description = audioItem.url;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Group ids tag each context-menu entry with its action, and every entry's item id carries the
	 * track position. onContextItemSelected switches on the group to decide what to do with that
	 * position.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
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
	 * Ids passed to showDialog. The framework calls onCreateDialog once per id and onPrepareDialog
	 * on every show, until removeDialog discards the instance.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in the cache connection callback and cleared in onStop or on disconnect; it guards
	 * against a second bind in onStart.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Root view of the track-info dialog. It is set when that dialog is built and read when the
	 * dialog is filled in or its scroll position is saved.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and restored
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog, kept as fields so the saved-state bundle can carry
	 * them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog is up and is
	 * saved under "GettingTrackInfo", so a recreated activity starts the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	PendingTask pendingTask;
	/**
	 * URL of the live stream whose info fetch last failed; isNewHtml refuses to fetch it again.
	 * volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist manager must load or expand the track list, instead of the list being
	 * built directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready. onCreate clears
	 * it, and refreshPlaylistView or the service connection consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * then starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists get it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. Its OK button or a cancel clears it, and it is
	 * saved so a recreated activity fills the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, saved and restored so the title survives recreation.
	 */
	private String statusText;
	private Playlist playlist;
	private CacheController cacheController;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks the accent color as not yet read; onCreate fetches it once.
	 */
	int accentColor = -1;
	/**
	 * Pending sound request. permissionRequestCode holds the kind (1 ringtone, 2 notification, 3
	 * alarm) and ringtoneType holds the track position. Both return to -1 when the request
	 * finishes or is abandoned.
	 */
	private int permissionRequestCode = -1;
	private int ringtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * defaultColor tints the transport buttons and time texts. iconColor tints the shuffle and
	 * repeat indicators in their off state.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceStarted is set as soon as a bind is requested, and serviceBound only when the
	 * connection arrives. This stops onStart from binding twice while a connection is pending, and
	 * lets onStop unbind in both cases.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;
	/**
	 * Switches that decide which context-menu entries and whether the share toolbar action are
	 * offered.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;
	/**
	 * Phase of the blink cycle: the next tick shows the time label when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it returns
	 * to -1 once the track is played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Flashes the current-time label while playback is paused by toggling its visibility on each
	 * tick. stopBlinking ends the cycle and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is looked up lazily, so ticks that come before the first time update do
			// nothing.
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the position and posts itself again every 1000 ms while the service
	 * reports playing. It stops when playback stops or when onStop has released the seek bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					String timeValue;
					// -1 means the service reports no position, so the label shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeValue = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						timeValue = "0:00";
					}
					setCurrentTimeText(timeValue);

					if (audioService.isPlaying())
					{
// post again to update the progress again later
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Receives the bound AudioService and reconciles playlists. If the service already holds a
	 * non-empty playlist for which isSamePlaylist is true, the activity adopts the service's
	 * instance, so both share one current index. If the service holds nothing, it is given this
	 * activity's playlist. A service holding some other playlist keeps it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// The transport area is refreshed before the playlists are reconciled, so it first
			// reflects the playlist the service held when it connected.
			refreshPlaybackUi();

			// Reconnecting to a paused session of this playlist starts the time blink, matching
			// how the Paused broadcast is handled.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.State.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
// determine if audio service is playing the playlist
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
// use the activity's playlist if the audio service doesn't have anything
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A track named by the launching intent takes priority over a pending auto play of
				// track 0. Either request is consumed once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators follow the stored preferences, not the service's own modes.
			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service and switches it to the shared cache file. It then preloads this
	 * screen's own cache file and starts a CacheSyncTask that reconciles each track's cache state
	 * in the background.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.preloadCache("Audio304641_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio304641.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			cacheController = null;
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state, then obtains the
	 * playlist by one of three routes. An expandable playlist is loaded by the manager. Any other
	 * playlist is built directly from resource arrays. If the manager is still busy for an earlier
	 * instance, nothing is requested here and the result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

// this sets the title on the toolbar
		setToolbarTitle(R.string.Audio304641_activity_title);

		// The music controls are inflated into the stub. setInflatedId(View.NO_ID) keeps the id
		// from the inflated layout, and the stub is hidden if inflation returns null.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks reuse button fields that are already set, and each listener is attached
		// only when its view exists in the layout.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

// use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AccentColors.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// The keys read here match those written in onSaveInstanceState; a missing key yields
			// false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item here means a track info fetch was in progress. gettingTrackInfo then
			// forces a fresh playlist load below, and preparing the progress dialog restarts the
			// fetch.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			// AutoPlayTrack names a track to start once the service connects; it is -1 when the
			// extra is absent.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);

			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is loading or expanding for an earlier instance, this instance waits
		// for its broadcast instead of starting a second request.
		if (!Audio304641_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304641_track_types, R.array.Audio304641_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

// force a reload when restoring track info state, otherwise accept a playlist up to a day old
				long threshold = (showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
				loadPlaylist(threshold);
			}
			else
			{
				// A non-expandable playlist is built at once from the resource arrays with the
				// stored shuffle and repeat modes, so the list can be shown right away.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio304641/playlist_787485_633959_304641";
				builder = builder.withResources(this, R.array.Audio304641_track_files, R.array.Audio304641_track_titles, R.array.Audio304641_track_descriptions,
					R.array.Audio304641_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModeSetting();
				builder.repeatMode = getRepeatModeSetting();
				builder.ownerName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed here; after recreation the saved
			// flag is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio304641_track_types, R.array.Audio304641_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, the refresh spinner is requested; it appears once the
			// menu exists.
			if (Audio304641_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout rootView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, rootView);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

// apply theme colors
		applyThemeColors(-1);
	}

	/**
	 * A value of -1 means the default color comes from the toolbar theme; if that theme attribute
	 * is also missing, the previous defaultColor is kept. iconColor starts equal to defaultColor
	 * and is replaced by the theme's icon color when a toolbar theme exists. The transport buttons
	 * and time texts get defaultColor, and the shuffle and repeat indicators get iconColor.
	 */
	private void applyThemeColors(int defaultThemeColor)
	{
		if (defaultThemeColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarThemeResId);
				defaultThemeColor = ThemeUtils.getDefaultColor(toolbarTheme);
				defaultColor = defaultThemeColor;
			}
		}
		else
		{
			defaultColor = defaultThemeColor;
		}
		iconColor = defaultColor;

		int toolbarThemeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			int toolbarTheme = ThemeUtils.getThemeStyle(this, toolbarThemeResId);
			iconColor = ThemeUtils.getIconColor(toolbarTheme, defaultColor);
		}

		ImageView buttonIcon = (ImageView)findViewById(R.id.play);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView)findViewById(R.id.pause);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.defaultColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.defaultColor);
		}

		buttonIcon = (ImageView)findViewById(R.id.prev);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.next);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		buttonIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonIcon != null)
		{
			buttonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.defaultColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
// inflate menu
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareButtonEnabled)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemShare.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Its reference lets
		// startRefreshProgress expand its action view, and a request made before the menu existed
		// is carried out here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat preferences each time
	 * the menu opens, so they reflect changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem optionItem;

		MenuItem shuffleModeSubMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeSubMenuItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeSubMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				// Any mode other than SEQUENTIAL is shown as shuffle on.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					optionItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					optionItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (optionItem != null)
				{
					optionItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeSubMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeSubMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				int effectiveId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				switch (repeatMode)
				{
					case OFF:
					{
						effectiveId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						effectiveId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						effectiveId = R.id.repeat_mode_all;
						break;
					}
				}

				optionItem = repeatModeSubMenu.findItem(effectiveId);
				if (optionItem != null)
				{
					optionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled marks items consumed here. Any other item goes to the base class, whose result
		// becomes the return value.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				// Scrolls to the current track only when it is playable; otherwise a toast says
				// there is no current track.
				if (playlist != null && playlist.isPlayable(playlist.getCurrentIndex()) && layoutManager != null)
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.share:
			{
				String description = "";

				// Share text prefers the service's now-playing text when a track is loaded,
				// skipping the no_track placeholder, and adds the URL of a shareable item. Without
				// a loaded track it falls back to the playlist's current item. With no text at all
				// it names the accent color instead.
				if (audioService != null && audioService.isTrackLoaded())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					description = describeTrack(currentItem);
				}

				if (description.length() == 0)
				{
					String currentColorName = AccentColors.getAccentName(this, accentColor);
					description = getString(R.string.listening_to, currentColorName);
				}

				// ACTION_SEND with type text/plain lets the user choose any app that accepts plain
				// text.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before the expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Decodes a context-menu choice: the item id is the track position and the group id is the
	 * action. Every known group returns true, even when its checks fail and nothing happens.
	 * Unknown groups and a position of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackPosition = item.getItemId();
		if (trackPosition != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO:
				{
					// pendingItem must be set before showDialog, because onPrepareDialog for the
					// progress dialog reads it to start the fetch.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							audioItem.source.isLive();
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE:
				{
					// Each sound kind first needs the system write-settings permission on API 23
					// and later; once that is held, the storage-permission step follows. Kinds 1,
					// 2 and 3 mean ringtone, notification and alarm throughout the permission
					// flow.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(1, trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(1, trackPosition);
						}
						return true;
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(2, trackPosition);
						}
						return true;
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_ALARM:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, trackPosition);
						}
						else
						{
							requestWriteSettingsPermission(3, trackPosition);
						}
						return true;
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackPosition);
							if (audioItem != null)
							{
								String description = describeTrack(audioItem);
								if (description.length() == 0)
								{
									String currentColorName = AccentColors.getAccentName(this, accentColor);
									description = getString(R.string.listening_to, currentColorName);
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
						return true;
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_PAUSE_PLAY:
				{
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					return true;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_STOP_PLAY:
				{
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					return true;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_RESET_PLAY_POSITION:
				{
					if (audioService != null && playlist != null)
					{
						// For the track that is playing, both the live position and the cache's
						// stored progress go back to 0. For any other track only the stored
						// progress is reset, which needs the bound cache service. The list is
						// redrawn only when something was reset.
						boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
						boolean positionReset = false;
						if (isPlayingCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUrl(trackPosition), 0);
							}
							positionReset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUrl(trackPosition), 0);
							positionReset = true;
						}

						if (positionReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}

				// Both entries start the track through playTrack and log the same analytics values
				// as a row tap.
				case AUDIO_CONTEXT_MENU_GROUP_ID_PLAY_LOCAL:
				case AUDIO_CONTEXT_MENU_GROUP_ID_PLAY_CACHED:
				{
					playTrack(trackPosition);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_REMOTE_STREAM:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							// Only remote items that are not live streams can be downloaded.
							boolean isRemote = audioItem.isRemote() && !audioItem.source.isLive();
							if (isRemote)
							{
								// The play request is wrapped in a PendingIntent and handed to the
								// cache download with auto play set. Each PendingIntent gets a
								// fresh UniqueIds request code, so an earlier PendingIntent with
								// equal intent data is not reused.
								PendingIntent autoPlayIntent = null;
								int playRequestCode = UniqueIds.next();

								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent serviceIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", trackPosition);
								serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
								{
									serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_MANAGER_PREFIX", Audio304641_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty())
								{
									serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TITLE", title);
								}

								// A second PendingIntent, carrying a playlist-manager load of the
								// saved playlist file, is attached to the play intent as an extra.
								Intent playlistManagerIntent = Audio304641_PlaylistManager.getLoadIntent(this, "Audio304641_playlist.json");
								serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(),
									playlistManagerIntent, 0));

								autoPlayIntent = PendingIntent.getService(this, playRequestCode, serviceIntent, 0);

								if (autoPlayIntent != null)
								{
									// If the cache service is bound, the download is queued
									// directly; otherwise the same request is sent as a DOWNLOAD
									// intent that starts the service.
									if (audioCacheService != null)
									{
										audioCacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
									}
									else
									{
										serviceIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", audioItem.url);
										serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", true);
										serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(serviceIntent);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_CACHE_STREAM:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							boolean isRemote = audioItem.isRemote() && !audioItem.source.isLive();
							if (isRemote)
							{
								// Same routing as the remote-stream case but with auto play off,
								// so the track is only stored.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url);
								}
								else
								{
									Intent serviceIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", audioItem.url);
									serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
								return true;
							}
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_DELETE_CACHED:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							// Deletion goes through the bound service, or through a DELETE intent
							// when the service is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(audioItem.url);
							}
							else
							{
								Intent serviceIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.FROM_URI", audioItem.url);
								startService(serviceIntent);
							}
							return true;
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_GROUP_ID_STOP_CACHING:
				{
					// Cancelling a download needs the bound cache service; there is no intent
					// route for it.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Runs on every showDialog. For track info it fills the cached view from the trackInfo fields.
	 * For the progress dialog it starts the fetch for pendingItem, so showing that dialog is how a
	 * fetch begins, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skipped unless the dialog is meant to be open and its view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle;
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream status and description)
					// shows its heading, divider line and text only when the text is non-empty.
					// Otherwise all three are GONE, so no empty heading remains.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
// restore the saved scroll position once the layout is done
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_PROGRESS:
			{
				// Without a pending item there is nothing to fetch, and the dialog removes itself
				// below.
				if (pendingItem != null)
				{
					final AudioItem audioItem = pendingItem;
					// Live streams fetch status from the stream URL with TrackInfoLoader. Other
					// items are read by AssetTask or AudioFileTask, with a callback that targets
					// the dialog.
					boolean isLive = audioItem.source.isLive();
					if (isLive)
					{
						if (isNewHtml(audioItem.url))
						{
							pendingItem = audioItem;
							TrackInfoLoader trackInfoLoader = new TrackInfoLoader(new TrackInfoLoadCallback(this, audioItem));
							pendingTask = trackInfoLoader;
							trackInfoLoader.execute(audioItem.url);
						}
						else
						{
// if the same page was bad before, just display that instead of starting the task again
							showTrackInfoOnUIThread(audioItem, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = audioItem;
						TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, audioItem);
						// Asset paths are joined as folder + "/" + url: folder "audio" and url
						// "a.mp3" open "audio/a.mp3", while a null or empty folder opens "a.mp3"
						// as is.
						if (audioItem.isAsset())
						{
							// A restored fetch may come before the list has loaded.
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							String fileName = audioItem.url;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							try
							{
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
								AssetTask assetTask = new AssetTask(callback);
								pendingTask = assetTask;
								assetTask.execute(assetFileDescriptor);
							}
							catch (IOException e)
							{
								// A missing asset clears the pending fetch and posts
								// TrackInfoRunnable to the handler instead of showing info.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoRunnable(this, audioItem));
								}
							}
						}
						else
						{
							AudioFileTask audioFileTask = new AudioFileTask(callback);
							pendingTask = audioFileTask;
							audioFileTask.execute(audioItem.url);
						}
					}
				}
				else
				{
					// The removal is posted instead of done inside this callback, which is still
					// preparing the dialog.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Audio304641.this.removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds each dialog once; later shows reuse it until removeDialog discards it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		LayoutInflater inflater;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing the dialog clears showingTrackInfo, so a recreated activity
							// does not fill it again.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}

			case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next show builds a new
				// one. With no task running, the cancel only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL is never new, and after
	 * clearHttpStatusError every non-null URL is.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Reuses one Toast, so quick successive messages replace its text instead of queuing. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Binds both services and registers the three local receivers each time the screen becomes
	 * visible. onStop undoes all of it, so starts and stops must stay paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			// The START action and player type 0 travel in the bind intent, and BIND_AUTO_CREATE
			// creates the service if needed.
			Intent serviceIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null, and onStop sets the fields back
		// to null, so repeated starts never register twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// The transport area is redrawn from whatever service is already known, before the new
		// connection arrives.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters. It then drops cached view references so the next
	 * refreshPlaybackUi looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio304641_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is released too.
		if (serviceBound || serviceStarted)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// onStart leaves the cache connection bound or waiting to connect, so it is released
		// whether or not it has connected.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing seekBar also ends the position poll, which stops posting itself when seekBar is
		// null.
		trackTitleText = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Cancels any unfinished info fetch and drops the item and service references before the base
	 * class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the list position and playlist state on every pause and marks the instance as not
	 * retained. onRetainCustomNonConfigurationInstance sets the flag again on a configuration
	 * change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is saved only while the info
	 * dialog is showing; otherwise onCreate gets its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Routes control-bar taps. Play, pause and stop go to the service as intents. Prev and next go
	 * to the service only when it is playing this playlist; otherwise they just move the
	 * highlighted row.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts at the playlist's current
				// index, or at 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
// move the highlight if we don't have anything playing
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
// move the highlight if we don't have anything playing
					if (playlist != null)
					{
						playlist.advance(Playlist.Advance.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
				// the new state.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// showing a toast each time.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; otherwise the tapped row plays.
	 */
	@Override
	public void onTrackClick(int trackPosition)
	{
		if (trackPosition < 0)
		{
			return;
		}
		playTrack(trackPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the context menu for playable rows only, headed by the track title, with each entry's
	 * item id set to the row position for onContextItemSelected. Track info is offered only when
	 * the item exists, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onTrackMenu(ContextMenu menu, int trackPosition)
	{
		if (playlist != null && playlist.isPlayable(trackPosition))
		{
			AudioItem audioItem = playlist.getItem(trackPosition);
			String headerTitle = null;
			if (audioItem != null)
			{
				headerTitle = audioItem.title;
				menu.setHeaderTitle(headerTitle);
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_TRACK_INFO, trackPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_RINGTONE, trackPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_NOTIFICATION, trackPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_ALARM, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(AUDIO_CONTEXT_MENU_GROUP_ID_SHARE, trackPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending request and asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult picks the request up again.
	 * Negative, any other button and a cancel all abandon it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition)
	{
		permissionRequestCode = requestCode;
		ringtoneType = trackPosition;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LorreZo.CantodeFemeapraEsquentar"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						permissionRequestCode = -1;
						ringtoneType = -1;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				ringtoneType = -1;
			}
		};

		String contentText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(contentText, listener, cancelListener);
	}

	/**
	 * When the settings screen returns, a granted permission continues the stored request into the
	 * storage-permission step and a refusal abandons it. Every code is also passed to the base
	 * class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && ringtoneType != -1)
				{
					requestRingtonePermission(permissionRequestCode, ringtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				ringtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Second step of the flow, which needs WRITE_EXTERNAL_STORAGE. Without it, the user either
	 * sees a rationale dialog first or is asked at once, and the permission request uses the kind
	 * (1, 2 or 3) as its request code. With it, the sound is set at once and the pending request
	 * cleared.
	 */
	private void requestRingtonePermission(int permissionType, int trackPosition)
	{
		permissionRequestCode = permissionType;
		ringtoneType = trackPosition;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio304641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								ringtoneType = -1;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						ringtoneType = -1;
					}
				};

				String contentText = getString(R.string.file_save_permission_request);
				showConfirmDialog(contentText, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio304641.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else
		{
			// Kinds 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
			// sets nothing.
			switch (permissionType)
			{
				case 1:
				{
					setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			ringtoneType = -1;
		}
	}

	/**
	 * Maps the request code back to the sound type and sets it for the stored track, but only when
	 * the first result is granted. An empty result array, as for an interrupted request, sets
	 * nothing. The pending state is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		ringtoneType = -1;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
	 * without a button calls cancelListener.
	 */
	private void showConfirmDialog(String contentText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(contentText)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int audioType)
	{
		int resourceId = 0;
		switch (audioType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + audioType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * The device counts as having telephony unless its phone type is PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Hands the work to SetRingtoneService after a series of checks, each of which shows a toast
	 * on failure: external storage is mounted, a playlist exists, the position holds a playable
	 * item, the item is not a live stream, and a ringtone needs a telephony device. The service
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int trackPosition, int audioType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (playlist.isPlayable(trackPosition) ? playlist.getItem(trackPosition) : null);
				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores the mode
	 * name under REPEAT_MODE and shows a toast when text is given. commit writes the preference to
	 * disk before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null)
		{
			prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Moves the playlist's current index, then starts the item at that row only if the adapter has
	 * one and the service is known. The service receives this playlist first, so the track index
	 * in the play intent refers to it.
	 */
	private void playTrack(int trackPosition)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackPosition);
		}
		TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(trackPosition);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", trackPosition);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleText = null;
			// If the connection is not bound, the play intent is also used to bind again;
			// otherwise the transport area is refreshed now.
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is saved and restored
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

	/**
	 * Gives the manager a playlist built without resources, carrying the key, the stored modes and
	 * the owner. It then asks the manager to expand the resource arrays into it and save the
	 * result to the JSON file. The outcome arrives as a PLAYLIST_EXPANDED broadcast, and the
	 * refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304641_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio304641/playlist_787485_633959_304641";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerName = getClass().getName();
		Audio304641_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304641_track_files);
		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304641_track_titles);
		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304641_track_descriptions);
		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304641_track_types);
		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILENAME", "Audio304641_playlist.json");
		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and swaps the playlist afterwards, scrolls to the saved
	 * list position, then handles any pending auto play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackAdapter(this, this, this, Audio304641.this.playlist, R.layout.audio_list_row_audio304641));
		}
		else
		{
			TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(Audio304641.this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			// Auto play starts only when the service is idle or paused on another playlist, so it
			// never interrupts playback. Either request is consumed here whether or not it played,
			// and with no request the method returns early.
			if (autoPlayTrack >= 0)
			{
				boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !serviceIsCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean serviceIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !serviceIsCurrent))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.LorreZo.CantodeFemeapraEsquentar.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf never returns null, so the
	 * fallbacks (the playlist, then the service, then SEQUENTIAL) run only when getPrefs returns
	 * null. A stored name that is not a mode constant throws IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatModeSetting()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Off tints the shuffle icon with iconColor and restores the plain drawable. On keeps the
	 * drawable and uses defaultColor, so the two states differ only when the theme gives the two
	 * colors different values.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				}
				case SHUFFLE:
				{
					color = defaultColor;
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}
			int index = firstVisiblePosition;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.state.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's. Turning shuffle
	 * on reshuffles the activity playlist, and reshuffles the service's only when its tracks
	 * differ from the activity's. The mode name is stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isInSync = (playlist != null ? servicePlaylist.hasSameTracks(playlist) : true);
				if (!isInSync)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null)
		{
			prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in defaultColor,
	 * and ALL_TRACKS the plain icon, which ends up in defaultColor after the final filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The playlist is set on the manager before the SAVE intent is sent, because the intent itself
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.action.SAVE", null, this, Audio304641_PlaylistManager.class);
		intent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILENAME", "Audio304641_playlist.json");
		Audio304641_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startProgressWhenReady so that onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress()
	{
		boolean needStart = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStart = false;
		}

		startProgressWhenReady = needStart;
	}

	/**
	 * Collapses the spinner and cancels any deferred start.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the transport area from the service. When the service plays this playlist, the seek
	 * bar is enabled, sized to the track duration and set to the position, and the poll restarts
	 * while playing. Otherwise everything resets to 0:00 with the no_track title, blinking stops
	 * and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached yet, or the title is null or the no_track placeholder, so texts set
					// by broadcasts are kept.
					if (trackTitleText == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeLabel;
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeLabel = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeLabel = "0:00";
					}
					setCurrentTimeText(timeLabel);

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						timeLabel = TimeFormatter.format(duration);
					}
					else
					{
						timeLabel = "0:00";
					}
					setTotalTimeText(timeLabel);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// When the user drags the seek bar, the service seeks only if it plays this
				// playlist, but the time label follows the thumb either way. The fromUser check
				// ignores position changes made by the code.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								String timeLabel = TimeFormatter.format(progress);
								setCurrentTimeText(timeLabel);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				String timeLabel = getString(R.string.no_track);
				setTrackTitle(timeLabel);
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isAudioCachedFile(String uri)
	{
		boolean isCached = false;
		if (audioCacheService != null)
		{
			if (uri != null && uri.length() > 0)
			{
				File cachedFile = new File(audioCacheService.getFilePath(uri));
				isCached = cachedFile.exists();
			}
		}
		return isCached;
	}

	/**
	 * Stops the timer and forces the time label visible, since a tick may have left it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gate for sending prev, next and seeks to the service and for accepting its broadcasts.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlayingCurrentPlaylist;
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when the caller reports playing and
	 * the service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlayingPause)
	{
		boolean showPause = (isPlayingPause && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up once and cached; the call does nothing when the layout has no such
	 * view.
	 */
	private void setTotalTimeText(String timeLabel)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeLabel);
		}
	}

	/**
	 * Same lazy lookup as setTotalTimeText; the blink timer toggles this same view.
	 */
	private void setCurrentTimeText(String timeLabel)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeLabel);
		}
	}

	/**
	 * Ends a fetch. It clears the pending state, then, on the handler, removes the progress dialog
	 * and fills the info fields. For example, title "Radio" with info description "Song" becomes
	 * "Radio", two line separators, then "Song". Below it, the status text lists online or
	 * offline, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
	 * album and year are emptied, and the item's own description is used.
	 */
	void showTrackInfoOnUIThread(final AudioItem audioItem, final TrackInfo trackInfo)
	{
// detach from the progress dialog
		pendingTask = null;
		pendingItem = null;

		// A load that failed hands over no TrackInfo at all.
		if (trackInfo == null)
		{
			handler.post(new TrackInfoErrorRunnable(this));
			return;
		}

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);

					String title = "";
					String shoutcast = "";

					// The shared TrackInfo.empty() instance (compared by identity) shows only the
					// item's title.
					if (trackInfo == null || trackInfo == TrackInfo.empty())
					{
						title = audioItem.title;
					}
					else
					{
						String breakString = System.getProperty("line.separator");

						String trackTitle = trackInfo.getDescription();
						// An empty info description leaves the title as the item title alone.
						boolean showTitle = (trackTitle.length() > 0);
						title = audioItem.title;
						if (showTitle)
						{
							title += breakString + breakString + trackInfo.getDescription();
						}

						// online acts as a flag: any non-zero value shows the online status.
						int statusTextId = (trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = getString(statusTextId);
						shoutcast += breakString + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcast += breakString + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += breakString + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += breakString + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.url);
				}
			});
		}
	}

	/**
	 * Sets every info text to null; prepareTrackInfoStrings later turns them all into empty
	 * strings.
	 */
	void clearTrackInfoStrings()
	{
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
	}

	/**
	 * Turns unset fields into empty strings and starts the newly opened dialog at the top.
	 */
	void prepareTrackInfoStrings()
	{
		trackInfoTitle = (trackInfoTitle != null ? trackInfoTitle : "");
		trackInfoArtist = (trackInfoArtist != null ? trackInfoArtist : "");
		trackInfoAlbum = (trackInfoAlbum != null ? trackInfoAlbum : "");
		trackInfoYear = (trackInfoYear != null ? trackInfoYear : "");
		trackInfoShoutcast = (trackInfoShoutcast != null ? trackInfoShoutcast : "");
		trackInfoDescription = (trackInfoDescription != null ? trackInfoDescription : "");
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the failed URL so that the next live fetch is attempted again.
	 */
	void clearHttpStatusError()
	{
		lastBadHtml = null;
	}

	/**
	 * Aligns a newly loaded or expanded playlist with the service before it is handed over. It
	 * goes ahead only when the service's playlist matches the old one or isSamePlaylist of the new
	 * one; otherwise the service is left untouched. The new playlist then takes the index of the
	 * service's track and the service's state, and becomes the service's playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.resetRandom();
				if (!servicePlaylist.matches(playlist) && !servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}
				int newIndex = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only while the new playlist holds the item
				// the service is actually playing at that index. If it is -1 or a mismatch, the
				// track is searched for in the new playlist, first by item and then by URL.
				if (newIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(newIndex), audioService.getCurrentItem()))
				{
					AudioItem serviceTrack = audioService.getCurrentItem();
					if (serviceTrack != null)
					{
						newIndex = newPlaylist.indexOf(serviceTrack);
						if (newIndex == -1)
						{
							newIndex = newPlaylist.indexOf(serviceTrack.url);
						}
					}
					else
					{
						newIndex = -1;
					}
				}

				// An index of -1, or one that is not playable, leaves the new playlist's current
				// index as it was.
				if (newPlaylist.isPlayable(newIndex))
				{
					newPlaylist.setCurrentIndex(newIndex);
				}

				// The new playlist takes the service's playback state, which savePlaybackState
				// later stores by name.
				newPlaylist.state = audioService.getState();
			}

// force track clicked to use this new playlist order
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.LorreZo.CantodeFemeapraEsquentar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Parent screens come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Parent navigation is offered only under the material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.usesTheme(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio304641_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Loads the ad into the content layout again when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout rootView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.load(this, rootView);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * When the screen comes back from the background, an expandable playlist is refreshed
	 * according to the manager's last status. EXPANDED expands again, SAVED reloads the file, and
	 * any other status leaves the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus playlistStatus = Audio304641_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
// reload, accepting a saved playlist up to a day old
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing refreshMillis as the maximum age it
	 * accepts; a smaller value demands a newer file. The result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long refreshMillis)
	{
		Intent serviceIntent = new Intent("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.action.LOAD", null, this, Audio304641_PlaylistManager.class);
		serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.FILENAME", "Audio304641_playlist.json");
		serviceIntent.putExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshMillis);
		startService(serviceIntent);
	}

	/**
	 * A colorPrimary of -1 means no swatch color and leaves the controls' background alone. The
	 * dark color is passed to applyThemeColors, where -1 again means the color comes from the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark)
	{
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

// apply theme colors again with the toolbar's color
		applyThemeColors(colorPrimaryDark);
	}

	/**
	 * Brings the cache service's record of each track into line with the files on disk and with
	 * playback, off the UI thread. It reports whether anything changed so onPostExecute can redraw
	 * the list, and it reads the activity's fields through the activity reference set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio304641 activity;
		
		@Override
		protected Boolean doInBackground(Void... dummy)
		{
			boolean needRefresh = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching disallowed, every stored file is treated as missing.
				boolean cacheAllowed = ConnectivityUtils.isCacheAllowed();
				boolean downloadAllowed = ConnectivityUtils.isAutoDownloadAllowed();
// bring the cache state of each playlist item in line with the files and the playback state

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty placeholder item is used
					// in the current-entry comparison.
					AudioItem serviceItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.createEmpty());
					int trackCount = activity.playlist.size();
					int trackPosition = 0;
					// Each pass checks isCancelled, so the cancel in onStop ends the loop early.
					while (trackPosition < trackCount && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							String url = audioItem.url;
							boolean isCurrentPlaylistEntry = audioItem.isSameAs(serviceItem);
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A stored item whose file is gone is marked as not downloaded.
								if (cacheItem.stored)
								{
									boolean cachedFileExists = cacheAllowed && activity.isAudioCachedFile(url);
									if (!cachedFileExists)
									{
										activity.audioCacheService.markDownloaded(url, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// An item marked DOWNLOADED but not yet stored becomes stored
									// when its file exists and drops to NONE when it does not;
									// either way the list needs a redraw.
									boolean cachedFileExists = cacheAllowed && activity.isAudioCachedFile(url);
									if (cachedFileExists)
									{
										activity.audioCacheService.markDownloaded(url, true);
									}
									else
									{
// marked as downloaded but the file is missing
										activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued tracks that are remote and not live start downloading
								// when automatic download is allowed.
								if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									boolean needDownload = (audioItem.isRemote() && !audioItem.source.isLive());
									if (needDownload)
									{
										activity.audioCacheService.download(audioItem.url);
									}
								}
								else
								{
									// A PLAYING or STREAMING mark is reset to STOPPED on any track
									// that is not the service's current track of this playlist.
									if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
									{
										if (!isPlayingThisPlaylist || !isCurrentPlaylistEntry)
										{
											activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.STOPPED);
											needRefresh = true;
										}
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentPlaylistEntry)
							{
								if (activity.audioService.isPlaying())
								{
									boolean isStreaming = activity.audioService.isStreaming();
									CacheItem.CacheStatus newCacheStatus;
									if (isStreaming)
									{
										newCacheStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										newCacheStatus = CacheItem.CacheStatus.PLAYING;
									}
									activity.audioCacheService.updateStatus(url, newCacheStatus);
									needRefresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.PAUSED);
									needRefresh = true;
								}
							}
						}
						trackPosition++;
					}
				}
				else
				{
					// Without the service only the file checks run, and playback marks stay as
					// they are.
					int trackCount = activity.playlist.size();
					int trackPosition = 0;
					while (trackPosition < trackCount && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(trackPosition);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.stored)
								{
									boolean cachedFileExists = cacheAllowed && activity.isAudioCachedFile(url);
									if (!cachedFileExists)
									{
										activity.audioCacheService.markDownloaded(url, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean cachedFileExists = cacheAllowed && activity.isAudioCachedFile(url);
									if (cachedFileExists)
									{
										activity.audioCacheService.markDownloaded(url, true);
									}
									else
									{
// marked as downloaded but the file is missing
										activity.audioCacheService.updateStatus(url, CacheItem.CacheStatus.NONE);
									}
									needRefresh = true;
								}
							}
						}
						trackPosition++;
					}
				}
			}

			return needRefresh;
		}

		@Override
		protected void onPostExecute(Boolean needRefresh)
		{
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && needRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playback broadcasts to the transport area; every event is dropped unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
// ignore service events if not playing current playlist
				return;
			}

			if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.STATE");
				intent.getIntExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYER_TYPE", 0);

				// The state name comes from the broadcast extra and must match an
				// AudioService.State constant.
				AudioService.State serviceState = AudioService.State.valueOf(newState);
				switch (serviceState)
				{
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// While the service prepares a track, the button shows pause and the position
					// resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
// keep the current time blinking while paused
							blinkTimer.start();
						}
						break;
					}

					// Stopped resets the position and clears a real title to the empty string, but
					// leaves the no_track placeholder in place.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						String statusText = Audio304641.this.statusText;
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							statusText = "";
							setTrackTitle(statusText);
						}
						break;
					}
				}

				// Every state change redraws the list, so each row's state follows playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					String timeLabel = TimeFormatter.format(currentPosition);
					setCurrentTimeText(timeLabel);
				}
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty now-playing text shows no_track. While the service is stopped, a real
				// title is blanked instead of replaced.
				String nowPlayingText = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						String statusText = Audio304641.this.statusText;
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.TRACK_CHANGED".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text; a null message is ignored.
				String errorText = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the activity's, takes
	 * the stored modes, is synced with the service and is shown. NOT_LOADED starts an expansion,
	 * and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isCurrent is computed before the playlist is replaced, so it compares the
				// service with the old playlist; a service with no playlist counts as current.
				boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist newPlaylist = Audio304641_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio304641.this.playlist = newPlaylist;

					Audio304641.this.playlist.repeatMode = repeatMode;
					Audio304641.this.playlist.shuffleMode = shuffleMode;
// sync playlist with playlist loaded by service
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					// A newly loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After the swap, the transport area and the pause blink are refreshed in the
					// same way as in onServiceConnected.
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
// must expand
				expandPlaylist();
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist newPlaylist = Audio304641_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Audio304641.this.playlist = newPlaylist;

					Audio304641.this.playlist.repeatMode = repeatMode;
					Audio304641.this.playlist.shuffleMode = shuffleMode;
// sync playlist with playlist loaded by service
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					// The expand request set SAVE_AFTER_EXPANDING, and no separate save is sent
					// here.
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.LorreZo.CantodeFemeapraEsquentar.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
// stop progress and continue with whatever data there is
							stopRefreshProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
}
