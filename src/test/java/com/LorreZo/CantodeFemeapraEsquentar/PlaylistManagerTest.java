/*
 * Checks the LOAD, EXPAND, SAVE and CANCEL requests of both playlist managers, once per manager
 * class. Each request is an explicit intent whose action and broadcast names carry a per-screen
 * prefix, while the extras share one prefix. run() handles one intent synchronously, then reports
 * the last local broadcast as its action name plus any STATUS extra. The managers keep a current
 * playlist set and read through static methods, and a stored status read back through
 * storedStatus.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LOAD, EXPAND, SAVE and CANCEL of both playlist managers, each status for its case.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for both managers. Action and broadcast names use the
     * per-screen prefix built in the constructor.
     */
    private static final String PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[]{"Audio304640", Audio304640_PlaylistManager.class},
                new Object[]{"Audio304641", Audio304641_PlaylistManager.class});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching local broadcast in arrival order. A new test instance starts each test with
     * an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen, Class<? extends IntentService> manager) {
        this.screen = screen;
        this.manager = manager;
        this.prefix = "com.LorreZo.CantodeFemeapraEsquentar." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        // Static state is reset first, since the current playlist lives in static members that
        // tests set with setCurrentPlaylist.
        AppHost.resetStatics();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is in the filter, so
        // broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The two manager classes expose the same static operations, so the test picks one by the
     * class under test.
     */
    private void setCurrent(Playlist playlist) {
        if (manager == Audio304640_PlaylistManager.class) {
            Audio304640_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio304641_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist current() {
        return manager == Audio304640_PlaylistManager.class ? Audio304640_PlaylistManager.getCurrentPlaylist()
                : Audio304641_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The two managers name the status read differently: readStatus on one, getStatus on the
     * other.
     */
    private PlaylistStatus storedStatus() {
        return manager == Audio304640_PlaylistManager.class ? Audio304640_PlaylistManager.readStatus(app)
                : Audio304641_PlaylistManager.getStatus(app);
    }

    private Intent request(String action, String filename) {
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Runs one request and answers the last broadcast's action, with the status it carries.
     */
    private String run(Intent intent) {
        // The service is created and handleIntent processes the request on the test thread. Idling
        // follows so broadcasts are delivered before the list is read.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        AppHost.idle();
        // If no broadcast arrived, get(-1) throws and the test fails.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra(EXTRA + "STATUS");
        // For example, action prefix + broadcast.PLAYLIST_NOT_LOADED with STATUS STALE gives
        // "PLAYLIST_NOT_LOADED STALE"; without a STATUS it is just "PLAYLIST_LOADED".
        return last.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }


    /**
     * Saves a three-track playlist built from the Audio304641 resource arrays, then rewrites the
     * JSON with a chosen timestamp so the file's age is under the test's control.
     */
    private void writeFile(String name, long timestamp) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = screen + "/list";
        Playlist playlist = builder.withResources(app, R.array.Audio304641_track_files, R.array.Audio304641_track_titles,
                R.array.Audio304641_track_descriptions, R.array.Audio304641_track_types).build();
        new Playlist.PlaylistFile(playlist).save(app, name);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8));
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadAnswersByTheFileAndItsAge() throws Exception {
        long now = System.currentTimeMillis();
        writeFile("fresh.json", now - 60000);
        // A file written a minute ago is within a one-day maximum age of 86400000 ms. It loads,
        // stores FRESH and becomes the three-track current playlist.
        assertEquals("PLAYLIST_LOADED", run(request("LOAD", "fresh.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertEquals(3, current().size());

        writeFile("old.json", now - 90000000L);
        // A file about 25 hours old, requested without a maximum age, is refused as STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(request("LOAD", "old.json")));
        writeFile("future.json", now + 3600000L);
        // A timestamp an hour in the future is also STALE, so a negative age is never accepted.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(request("LOAD", "future.json")));
        // A max age of 0 takes any age.
        assertEquals("PLAYLIST_LOADED", run(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        // A file name that does not exist answers NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(request("LOAD", "missing.json")));

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        // Unparseable content is a load failure, sent as PLAYLIST_NOT_LOADED with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(request("LOAD", "broken.json")));
        // An empty file name answers with the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(request("LOAD", "")));
    }

    @Test
    public void expandBuildsTheTracksKeepsTheDetailsAndSaves() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = screen + "/list";
        builder.description = "About";
        builder.artwork = "art.png";
        builder.author = "Author";
        builder.genre = "Gospel";
        // The current playlist has details but no tracks; the expansion fills the tracks in and
        // must keep the details.
        setCurrent(builder.build());
        Intent expand = request("EXPAND", screen + "_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio304641_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio304641_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio304641_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio304641_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // A PLAY waits for this list; the expansion hands it the new tracks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // A PLAY for track 1 of the playlist with this key, given a load intent, leaves the player
        // waiting for that list before the expansion runs.
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", screen + "/list")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, new Intent(app, manager), 0)), 0, 1);
        // With saving after expanding, the last broadcast is PLAYLIST_SAVED and the one before it
        // PLAYLIST_EXPANDED.
        assertEquals("PLAYLIST_SAVED", run(expand));
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist expanded = current();
        assertEquals(Arrays.asList("Hino", "Louvor da Manhã", "Louvor da Noite"),
                Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
        assertEquals("About Gospel Author art.png", expanded.description + " " + expanded.genre + " " + expanded.author + " " + expanded.artwork);
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        // The waiting player receives the very playlist object the manager now holds. Track 1's
        // title becomes its now-playing text.
        assertSame(expanded, player.getPlaylist());
        assertEquals("Louvor da Manhã", player.getNowPlayingText());
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());

        setCurrent(null);
        // With no current playlist, expansion fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expand));
    }

    @Test
    public void saveNeedsAPlaylistAndAName() {
        setCurrent(new Playlist("list/2", new ArrayList<>()));
        // A playlist with no tracks still saves.
        assertEquals("PLAYLIST_SAVED", run(request("SAVE", "saved.json")));
        // Saving fails either without a file name or without a current playlist. The failure is
        // also kept as the stored status.
        assertEquals("ERROR ERROR_SAVING", run(request("SAVE", "")));
        setCurrent(null);
        assertEquals("ERROR ERROR_SAVING", run(request("SAVE", "saved.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus());
    }

    @Test
    public void cancelStopsTheNextLoadAndExpansion() throws Exception {
        writeFile("fresh.json", System.currentTimeMillis());
        setCurrent(new Playlist("list/3", new ArrayList<>()));
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager, request(action, "fresh.json")).create();
            // CANCEL is delivered through onStartCommand before the already-built request is
            // handled. The request then finds itself cancelled.
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            controller.handleIntent();
            AppHost.idle();
        }
        // LOAD is the first request, so broadcast 0 carries its status and broadcast 1 the EXPAND
        // status.
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        for (Intent broadcast : broadcasts) {
            // Neither cancelled request may also report success.
            assertFalse(broadcast.getAction().endsWith("LOADED") || broadcast.getAction().endsWith("EXPANDED"));
        }
    }
}
