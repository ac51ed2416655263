/*
 * Drives the Audio304641 screen together with its playlist manager through AppHost. runManager
 * runs the pending services and returns, in order, the manager actions that lifecycle steps and
 * menu items queued. The tests check which of LOAD, EXPAND and SAVE each step leads to, the list
 * the screen then shows, and how a refresh keeps the playing track, its highlight and the stored
 * modes.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio304641's list through its playlist manager: load, expand, save, refresh, stop and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Stripped from each manager intent's action, leaving names such as LOAD or EXPAND.
     */
    private static final String MANAGER = "com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager.action.";
    /**
     * A new AppHost per test instance, set up before any screen is built.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs every pending service start and keeps only the ones aimed at the playlist manager, with
     * their action names in start order. Each intent must name a component, or getComponent()
     * returns null and the test fails.
     */
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.runServices()) {
            if (intent.getComponent().getClassName().equals(Audio304641_PlaylistManager.class.getName())) {
                actions.add(intent.getAction().replace(MANAGER, ""));
            }
        }
        return actions;
    }

    private ActivityController<Audio304641> start() {
        // setup takes the activity through create, start and resume, so its lifecycle requests are
        // queued when this returns.
        return Robolectric.buildActivity(Audio304641.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /**
     * The refresh item shows its progress layout while it is expanded.
     */
    private static boolean spinnerShown(Audio304641 screen) {
        View spinner = screen.getWindow().getDecorView().findViewById(R.id.refresh);
        return spinner instanceof ProgressBar && spinner.isShown();
    }

    private void tapRow(Audio304641 screen, int position) {
        AppHost.rows(screen);
        ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.runServices();
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoadsTheSavedList() {
        ActivityController<Audio304641> first = start();
        // With no saved file, the first start loads, then expands, and the expansion leaves the
        // status SAVED.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        assertEquals(PlaylistStatus.SAVED, Audio304641_PlaylistManager.getStatus(host.app));
        first.pause().stop().destroy();
        // Drains the requests queued by stop and destroy, so the next start's list holds only its
        // own requests.
        runManager();

        ActivityController<Audio304641> second = start();
        // The second start finds the saved list and loads it, and then saves. The rows come from
        // the file the first start wrote.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertEquals(Arrays.asList("Hino", "Louvor da Manhã", "Louvor da Noite"), AppHost.rows(second.get()));
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedAndKeepsThePlayingTrack() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Audio304641 screen = start().get();
        runManager();
        tapRow(screen, 2);
        Playlist before = host.audioService.getPlaylist();

        // The refresh shows the spinner until the queued EXPAND is run. The service then holds a
        // new playlist object, still playing index 2.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(screen));
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertFalse(spinnerShown(screen));
        assertNotSame(before, host.audioService.getPlaylist());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void aRefreshInAnotherOrderHighlightsThePlayingTrackWhereItNowStands() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A saved two-track list at a different order is loaded, and its first track, manha.wav,
        // is then played.
        new Playlist.PlaylistFile(new Playlist("Audio304641/playlist_787485_633959_304641", new ArrayList<>(Arrays.asList(
                new AudioItem("manha.wav", "Aurora", "", AudioItem.Source.ASSET),
                new AudioItem("noite.wav", "Vigília", "", AudioItem.Source.ASSET))))).save(host.app, "Audio304641_playlist.json");
        Audio304641 screen = start().get();
        runManager();
        tapRow(screen, 0);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        runManager();
        // The refresh replaces it with the three resource tracks. The playing track now stands at
        // index 1, which becomes both the service's current index and the activated row.
        assertEquals(Arrays.asList("Hino", "Louvor da Manhã", "Louvor da Noite"), AppHost.rows(screen));
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsAgain() {
        ActivityController<Audio304641> screen = start();
        runManager();
        screen.pause().stop();
        // Stopping the screen only saves.
        assertEquals(Arrays.asList("SAVE"), runManager());
        screen.restart().resume();
        // Restarting loads the saved list and saves again.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());

        screen.pause().stop();
        runManager();
        host.app.getSharedPreferences("com.LorreZo.CantodeFemeapraEsquentar.Audio304641.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        screen.restart();
        assertEquals(Arrays.asList("EXPAND"), runManager());
    }

    @Test
    public void storedShuffleAndRepeatWinOverTheLoadedFile() throws Exception {
        Playlist saved = new Playlist("Audio304641/playlist_787485_633959_304641",
                new ArrayList<>(Arrays.asList(new AudioItem("https://127.0.0.1/a.mp3", "Remote", "", AudioItem.Source.REMOTE))));
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(saved).save(host.app, "Audio304641_playlist.json");
        // The app-wide stored modes, sequential with repeat-one, disagree with the shuffle and
        // repeat-all saved in the file.
        host.app.getSharedPreferences("com.LorreZo.CantodeFemeapraEsquentar.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SEQUENTIAL").putString("REPEAT_MODE", "ONE_TRACK").commit();

        Audio304641 screen = start().get();
        // The file's single remote track is loaded and shown, but the service's playlist takes its
        // modes from the stored preferences.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        assertEquals(Arrays.asList("Remote"), AppHost.rows(screen));
        Playlist shown = host.audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
    }
}
