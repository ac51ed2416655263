/*
 * Checks that AudioService, given a PLAY for a playlist it doesn't hold, first loads that list
 * through the PendingIntent in the request and then plays the requested track. Each test opens
 * Audio304641, moves the service to an empty list called other, sends the PLAY and drains the
 * service starts that follow. MediaPlayer is faked with 10-second media so that playback can
 * begin.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A PLAY of Audio304641's third track, as a screen sends it when the service holds another list.
     */
    private static void playTrack2Of304641(AppHost host, String listFile) {
        // Index 2 is the third track. The load intent is wrapped in a service PendingIntent so the
        // audio service can fire it to load listFile.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.TRACK_INDEX", 2)
                .putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_ID", "Audio304641/playlist_787485_633959_304641")
                .putExtra("com.LorreZo.CantodeFemeapraEsquentar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio304641_PlaylistManager.getLoadIntent(host.app, listFile), 0)));
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItFirst() {
        // Every source reports a 10000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AppHost host = new AppHost();
        // The screen saves its expanded list; the service then moves on to another list.
        host.open(Audio304641.class, new Intent(Intent.ACTION_MAIN));
        // An empty list with another id makes the service lack Audio304641's playlist when the
        // PLAY arrives.
        host.audioService.setPlaylist(new Playlist("other", new ArrayList<>()));

        playTrack2Of304641(host, "Audio304641_playlist.json");
        // Drains the PLAY and every start it leads to, including the list load.
        host.runServices();

        assertEquals("Audio304641/playlist_787485_633959_304641", host.audioService.getPlaylist().id);
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Louvor da Noite", host.audioService.getNowPlayingText());
    }

    @Test
    public void playWaitingForAnExpandingListPlaysFromTheExpandedList() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AppHost host = new AppHost();
        android.app.Activity screen = host.open(Audio304641.class, new Intent(Intent.ACTION_MAIN)).get();
        host.audioService.setPlaylist(new Playlist("other", new ArrayList<>()));

        // The list to load is not there; the refresh's expansion brings it.
        playTrack2Of304641(host, "missing.json");
        // At this point the load has found no list, so the PLAY can only be held.
        host.runServices();
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();

        // Playing the third track's title shows the PLAY was kept, not dropped, while its list was
        // missing.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Louvor da Noite", host.audioService.getNowPlayingText());
    }
}
