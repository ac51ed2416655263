/*
 * Checks the playlist ordering rules on plain Playlist objects, without Android. It covers
 * automatic and manual advance under each repeat mode, wrap-around on previous, and a shuffle that
 * keeps the current track. It also covers how two lists are compared and how TimeFormatter turns
 * milliseconds into minutes and seconds.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The play order rules that next, previous and the end of a track rest on.
 */
public class PlaylistRulesTest {
    /**
     * Builds a list keyed "list" with tracks t0.wav, Track 0 and so on, all asset sources. Two
     * calls with the same count give lists of equal tracks.
     */
    private static Playlist playlist(int tracks) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            items.add(new AudioItem("t" + i + ".wav", "Track " + i, "", AudioItem.Source.ASSET));
        }
        return new Playlist("list", items);
    }

    @Test
    public void trackEndStopsAtTheLastTrackUnlessRepeating() {
        Playlist playlist = playlist(2);
        playlist.setCurrentIndex(1);
        // At the last of two tracks with repeat off, the automatic advance reports false, meaning
        // playback should stop.
        assertFalse(playlist.advance(Playlist.Advance.AUTOMATIC));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one keeps index 1 and reports true. Repeat-all wraps from index 1 to 0.
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void manualStepsWrapAroundAndIgnoreRepeatOne() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A manual step ignores repeat-one. On a fresh list the first step lands on index 0 and
        // the next on 1.
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.Advance.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // From index 0, previous wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling at index 7 keeps track 7 as the current one.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        played.add(7);
        while (playlist.advance(Playlist.Advance.AUTOMATIC)) {
            // Each automatic advance must reach an index not yet played. The loop ends when
            // advance reports there is no next track.
            assertTrue(played.add(playlist.getCurrentIndex()));
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(20, played.size());
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            if (i != 7) {
                sequential.add(i);
            }
        }
        // The order of the other nineteen must differ from 0 to 19 without 7; a shuffle that left
        // them in order would fail this.
        assertNotEquals(sequential, order);
    }

    @Test
    public void sameTracksDecideWhetherTwoListsMatch() {
        Playlist a = playlist(2);
        Playlist b = playlist(2);
        assertTrue(a.isSamePlaylist(b));
        // Lists of the same tracks are the same and match. A list with a third track does not
        // match, nor does an empty list under another key.
        assertTrue(a.matches(b));
        assertFalse(a.matches(playlist(3)));
        assertFalse(a.isSamePlaylist(new Playlist("other", new ArrayList<>())));
        // Index 2 is past the end of a two-track list, so it is not playable. On a fresh list,
        // index 0 is not the current one.
        assertFalse(a.isPlayable(2));
        assertFalse(a.isCurrentIndex(0));
    }

    @Test
    public void timeIsShownAsMinutesAndSeconds() {
        // A negative time shows as 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
        // 9999 ms truncates to 9 seconds rather than rounding to 0:10.
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3725000 ms is 62 minutes 5 seconds. Minutes keep counting past 59, with no hours field.
        assertEquals("62:05", TimeFormatter.format(3725000));
    }
}
