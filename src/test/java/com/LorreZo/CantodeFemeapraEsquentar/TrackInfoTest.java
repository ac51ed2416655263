/*
 * Drives the track info dialog (context-menu group 6) on Audio304641 and on Audio304640's own
 * tracks; Audio304641 gets a saved four-item playlist whose live and remote entries point at a
 * LoopbackServer. Asset tags come from Robolectric's metadata shadow through a file-descriptor
 * transform, and remote tags from metadata keyed by URL. Cases read the dialog's text views, the
 * toasts and the paths the server saw. Some hold back or queue the AsyncTask executor, either to
 * cancel a fetch or to carry one across a destroy and recreate with saved state.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track info dialog from the context menu: a live stream's statistics from its server's
 * status page on a loopback server, and the tags of asset and remote files.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Records each requested path in paths, answers status requests with statusPage, and builds
     * loopback URLs with url.
     */
    private LoopbackServer server;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        server = new LoopbackServer();
        host = new AppHost();
        // Every asset file descriptor stands for the same tagged asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Artist and year are registered under that key but no album, so album views stay hidden
        // for assets.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @After
    public void tearDown() {
        // Closes the server after every case, so the next setUp starts a new one.
        server.close();
    }

    /**
     * Saves the list under the file name Audio304641 loads, before opening it. Positions 0 to 3
     * are then the live stream, the remote song, the hino.wav asset and the nowhere.wav asset. The
     * controller is returned instead of the activity, so recreation cases can save state and
     * destroy it.
     */
    private ActivityController<Audio304641> openWithSavedList() throws IOException {
        List<AudioItem> items = Arrays.asList(new AudioItem(server.url("/live"), "Radio", "Live praise", AudioItem.Source.LIVE),
                new AudioItem(server.url("/song.mp3"), "Song", "", AudioItem.Source.REMOTE),
                new AudioItem("hino.wav", "Hino", "Hino de entrada", AudioItem.Source.ASSET),
                new AudioItem("nowhere.wav", "Nowhere", "", AudioItem.Source.ASSET));
        new Playlist.PlaylistFile(new Playlist("Audio304641/playlist_787485_633959_304641", new ArrayList<>(items)))
                .save(host.app, "Audio304641_playlist.json");
        ActivityController<Audio304641> controller = host.open(Audio304641.class, new Intent(Intent.ACTION_MAIN));
        return controller;
    }

    /**
     * Group 6 selects track info, and the position becomes the item id. Idling lets the fetch and
     * dialog finish, so the returned dialog is the info dialog, or the progress dialog while a
     * held-back fetch is pending.
     */
    private static Dialog showInfo(Activity screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Gives null for a view that is not VISIBLE, so a hidden field reads differently from one with
     * empty text.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServerStatistics() throws IOException {
        Dialog dialog = showInfo(openWithSavedList().get(), 0);
        // The title joins the item's name, a blank line and the song named by the server's status
        // page, using the platform line separator.
        String lines = System.getProperty("line.separator");
        assertEquals("Radio" + lines + lines + "Morning Praise - Choir", text(dialog, R.id.title_text));
        assertEquals(String.join(lines, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40", "Maximum listeners: 100",
                "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
        assertEquals("Live praise", text(dialog, R.id.description_text));
        // The first request the server sees is /7.html on the stream's host, not the stream path.
        assertEquals("/7.html", server.paths.get(0));
    }

    @Test
    public void aBadStatusPageIsRememberedAndNotFetchedAgain() throws IOException {
        // A page without the expected statistics ends the first open in a toast. The second open
        // must not fetch again, so paths stays at one, and it shows no statistics.
        server.statusPage = "<html><body>Not a status page</body></html>";
        Audio304641 screen = openWithSavedList().get();
        showInfo(screen, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        Dialog dialog = showInfo(screen, 0);
        assertEquals(1, server.paths.size());
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void audio304640RemembersABadStatusPageToo() {
        server.statusPage = "<html><body>Not a status page</body></html>";
        Audio304640 screen = host.open(Audio304640.class, new Intent(Intent.ACTION_MAIN)).get();
        // pendingTrack is set by hand, and showDialog(3) opens the progress dialog that runs the
        // fetch; lastBadHtml then holds the URL whose page failed.
        screen.pendingTrack = new AudioItem(server.url("/live"), "Radio", "", AudioItem.Source.LIVE);
        screen.showDialog(3);
        AppHost.idle();
        assertEquals(server.url("/live"), screen.lastBadHtml);
    }

    @Test
    public void assetTagsShowInBothScreens() throws IOException {
        // Position 2 is hino.wav, whose descriptor maps to the tagged asset. With no album tag,
        // the album heading hides along with its text.
        Dialog dialog = showInfo(openWithSavedList().get(), 2);
        assertEquals("Choir", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());

        host = new AppHost();
        // A new host opens Audio304640 with its built-in tracks, where position 1 carries its own
        // title and description.
        dialog = showInfo(host.open(Audio304640.class, new Intent(Intent.ACTION_MAIN)).get(), 1);
        assertEquals("Canto de Louvor", text(dialog, R.id.title_text));
        assertEquals("Choir", text(dialog, R.id.artist_text));
        assertEquals("Para o momento de louvor", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws IOException {
        // Remote tags are looked up by the URL itself, so the asset's artist does not apply and
        // stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        Dialog dialog = showInfo(openWithSavedList().get(), 1);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Hymns", text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void anUnreadableAssetShowsItsTitleOnly() throws IOException {
        // Any opened asset descriptor would carry the artist tag, so a hidden artist shows
        // nowhere.wav gave no descriptor; only the item's title remains.
        Dialog dialog = showInfo(openWithSavedList().get(), 3);
        assertEquals("Nowhere", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        Audio304641 screen = openWithSavedList().get();
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the returned dialog is the progress dialog and the
        // fetch has not started when it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Dialog progress = showInfo(screen, 0);
        progress.cancel();
        AppHost.idle();
        // Running the queued task after the cancel checks that a late run still makes no request
        // and leaves neither the shown flag nor a pending task behind.
        queued.forEach(Runnable::run);
        AppHost.idle();
        assertTrue(server.paths.isEmpty());
        assertFalse(screen.showingTrackInfo);
        assertEquals(null, screen.pendingTask);
    }

    @Test
    public void theDialogStateSurvivesRecreation() throws IOException {
        ActivityController<Audio304641> controller = openWithSavedList();
        showInfo(controller.get(), 2);
        Bundle state = new Bundle();
        // The asset info is shown and its state saved before the old screen is destroyed, and the
        // new screen is set up from that bundle.
        controller.saveInstanceState(state).pause().stop().destroy();
        Audio304641 again = Robolectric.buildActivity(Audio304641.class, new Intent(Intent.ACTION_MAIN)).setup(state).get();
        assertTrue(again.showingTrackInfo);
        // The system shows the managed dialog again; Robolectric leaves that to the test.
        again.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog must belong to the new activity and show the asset's title and
        // artist without a new selection.
        assertSame(again, restored.getOwnerActivity());
        assertEquals("Hino", text(restored, R.id.title_text));
        assertEquals("Choir", text(restored, R.id.artist_text));
    }

    @Test
    public void aFetchRestoredBeforeTheListLoadsStillRuns() throws IOException {
        ActivityController<Audio304641> controller = openWithSavedList();
        // Dropping the task keeps the fetch unfinished when the state is saved, so the bundle
        // carries a fetch in progress.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        showInfo(controller.get(), 2);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // From here on tasks run inline, so the restored fetch runs as soon as it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio304641 again = Robolectric.buildActivity(Audio304641.class, new Intent(Intent.ACTION_MAIN)).setup(state).get();
        // The system shows the progress dialog again while the reloaded list is still on its way.
        again.showDialog(3);
        AppHost.idle();
        // The finished dialog shows the asset's artist although the list was reloaded with the new
        // screen.
        assertEquals("Choir", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }
}
