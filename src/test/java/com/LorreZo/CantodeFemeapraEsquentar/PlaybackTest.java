/*
 * Runs every test once per player screen class through Robolectric. Each test opens the screen
 * with a fresh AppHost, then drives its rows, buttons, options menu, context menu and seek bar.
 * After each action host.runServices is called so the AudioService commands take effect before
 * asserting on host.audioService and the views. The shadow media player reports a ten-second
 * length for every source, which fixes the time labels and lets idling the main looper past ten
 * seconds end a track.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The player jobs of both screens, through AudioService as the app binds it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The name pattern {0} takes the first element of each row, so runs are labelled by screen
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds a display name and the activity class that the constructor receives.
        return Arrays.asList(new Object[]{"Audio304640", Audio304640.class}, new Object[]{"Audio304641", Audio304641.class});
    }

    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private Activity screen;

    public PlaybackTest(String name, Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() {
        // Every track lasts ten seconds on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        // Opens the screen for the class under test with a plain MAIN intent and keeps the
        // activity itself.
        screen = host.open(screenClass, new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Clicks the row view at this position, then runs services so the resulting play request
     * reaches AudioService before any assertion.
     */
    private void tapRow(int position) {
        AppHost.rows(screen);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(position).performClick();
        host.runServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Calls onContextItemSelected directly with an item whose id is the row position and whose
     * group id picks the action. For example, group 14 on row 2 plays track 2 in
     * contextMenuPlaysPausesStopsAndRestarts.
     */
    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.runServices();
    }

    /**
     * Reads titles from the service's playlist, so expected text follows whatever list the service
     * holds.
     */
    private String trackTitle(int position) {
        return host.audioService.getPlaylist().getItem(position).title;
    }

    @Test
    public void tapOnRowPlaysItAndShowsItsTitleAndTimes() {
        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertEquals(trackTitle(1), text(R.id.track_title));
        // 0:10 comes from the ten-second length the shadow player reports for every track.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Advances the main looper clock by half a second. Across two such steps the paused time
        // label goes invisible and then visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void stopFromTheMenuEndsPlaybackAndBlanksTheTitle() {
        tapRow(0);
        // clickMenuItem does not run services, so runServices follows before checking that the
        // player is idle.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(host.audioService.isIdle());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPrevStepThePlayerOrOnlyTheHighlight() {
        tapRow(1);
        click(R.id.next);
        // Keeps this screen's playlist object, so its highlight can still be read after the
        // service is given another list below.
        Playlist playlist = host.audioService.getPlaylist();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        click(R.id.prev);
        assertEquals(1, playlist.getCurrentIndex());

        // While the service holds another list, the buttons only move this list's highlight.
        host.audioService.setPlaylist(new Playlist("other", new java.util.ArrayList<>()));
        click(R.id.next);
        // From index 1, one next gives 2 and two prevs give 0, all on this screen's list while the
        // service holds the other list.
        assertEquals(2, playlist.getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playBeforeAnyRowIsChosenPlaysTheFirstTrack() {
        // With no row chosen, play starts at index 0.
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
    }

    /**
     * A row counts as highlighted when its view is activated.
     */
    private boolean highlighted(int position) {
        AppHost.rows(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).isActivated();
    }

    @Test
    public void nextAndPrevWhileStoppedMoveOnlyTheHighlight() {
        click(R.id.next);
        click(R.id.next);
        assertTrue(host.audioService.isIdle());
        assertTrue(highlighted(1));
        tapRow(1);
        // The menu stop has its services run by the following click, which runs services after
        // prev.
        shadowOf(screen).clickMenuItem(R.id.stop);
        click(R.id.prev);
        assertTrue(host.audioService.isIdle());
        assertTrue(highlighted(0));
    }

    @Test
    public void withShuffleOnTheTappedTrackLeadsAndEveryOtherPlaysOnce() {
        click(R.id.indicator_shuffle);
        // Whichever row the first shuffle put last, a tap on it must still lead to every other.
        for (int row = 0; row < host.audioService.getPlaylist().size(); row++) {
            // Each row is tapped in turn. The tap becomes the first entry in played, and every
            // later track end must add an index not seen before.
            tapRow(row);
            Playlist playlist = host.audioService.getPlaylist();
            Set<Integer> played = new HashSet<>();
            while (host.audioService.isPlaying()) {
                assertTrue(played.add(playlist.getCurrentIndex()));
                // 10.5 seconds is longer than each ten-second track, so every idle ends the
                // current track and lets the service move on. The loop stops once the service is
                // no longer playing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
            }
            // Every track, the tapped one included, must have played exactly once.
            assertEquals(playlist.size(), played.size());
        }
    }

    private int firstVisibleRow() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A height of one pixel leaves room for a single row, so the first visible position shows
        // which row the list has scrolled to.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1);
        return ((android.support.v7.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Before anything plays, the menu item only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        int last = host.audioService.getPlaylist().size() - 1;
        // Group 14 plays the last row from the context menu, which by itself does not scroll the
        // list, so row 0 is still first visible.
        contextItem(14, last);
        assertEquals(0, firstVisibleRow());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(last, firstVisibleRow());
        // Only the earlier toast was shown; going to a playing track raises none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void seekBarDragSeeksThePlayer() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag to 3000 ms. After idling, both the player
        // position and the 0:03 label follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        AppHost.idle();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // Replaces the host and screen from openScreen so the activity starts with an
        // AutoPlayTrack extra of 2. No tap or runServices is needed before the service reports
        // track 2 playing.
        host = new AppHost();
        screen = host.open(screenClass, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2)).get();
        assertTrue(host.audioService.isPlaying());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRestarts() {
        // Group 14 plays row 2, and group 18 puts a position of 4000 back to 0. Group 16 then
        // pauses and group 17 stops.
        contextItem(14, 2);
        assertTrue(host.audioService.isPlaying());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        host.audioService.seekTo(4000);
        contextItem(18, 2);
        assertEquals(0, host.audioService.getPosition());
        contextItem(16, 2);
        assertTrue(host.audioService.isPaused());
        contextItem(17, 2);
        assertTrue(host.audioService.isIdle());
    }

    @Test
    public void trackEndAdvancesByTheRepeatMode() {
        tapRow(0);
        // The repeat indicator cycles through its modes, each with its own toast: current song,
        // then all songs, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Eleven seconds outlasts the ten-second track. With repeat-one, track 0 starts again and
        // keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // With repeat-all, the end of track 0 moves on to index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The last mode is also persisted, as OFF under REPEAT_MODE.
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    /**
     * Both screens read and write the same preferences file, named after AudioActivity, where
     * PLAYLIST_MODE and REPEAT_MODE are kept.
     */
    private android.content.SharedPreferences prefs() {
        return screen.getSharedPreferences("com.LorreZo.CantodeFemeapraEsquentar.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void shuffleAndRepeatFromTheMenusAreStoredAndChecked() {
        // The shuffle indicator turns shuffle on, toasts it and stores SHUFFLE.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // A fresh MenuBuilder goes through create and prepare, so the checked items come from the
        // stored modes rather than from the earlier clicks.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAccentName() {
        // With nothing playing, the shared text uses the accent name #FF4081.
        shadowOf(screen).clickMenuItem(R.id.share);
        // getNextStartedActivity hands back each started intent once, in order, so each share
        // below reads its own intent.
        Intent idle = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, idle.getAction());
        assertEquals("Listening to #FF4081", idle.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + trackTitle(1), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Context group 4 on row 2 shares that row's title.
        contextItem(4, 2);
        assertEquals("Listening to " + trackTitle(2), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void leavingBeforeThePlayerConnectsReleasesItsBind() {
        // The activity is created and started but never resumed. The test checks that stop drops
        // its bind before any connection, and that start binds again.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(screenClass, new Intent(Intent.ACTION_MAIN)).create().start();
        // Counts are compared rather than fixed, because the screen opened in openScreen holds
        // binds on the same application.
        int bound = host.shadowApp.getBoundServiceConnections().size();
        early.stop();
        assertTrue(host.shadowApp.getBoundServiceConnections().size() < bound);
        early.start();
        assertEquals(bound, host.shadowApp.getBoundServiceConnections().size());
    }
}
