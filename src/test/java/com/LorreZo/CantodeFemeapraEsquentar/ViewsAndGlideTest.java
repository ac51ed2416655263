/*
 * Covers three separate behaviours: the decode format of the Glide instance built for the app, and
 * a track list that is a DetachingRecyclerView which lets go of its adapter once removed from its
 * parent. The third is the toasts Audio304641 gives when an alarm is asked for with no list
 * loaded, or for a live stream.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {
    @Test
    public void glideBuildsWithTheAppsDecodeFormat() throws Exception {
        // Glide keeps decodeFormat private, so it is read by reflection from the instance
        // Glide.get builds for the app context.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(new AppHost().app)));
    }

    @Test
    public void theTrackListDropsItsAdapterWhenDetached() {
        Audio304640 screen = new AppHost().open(Audio304640.class, new Intent(Intent.ACTION_MAIN)).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void aLiveStreamOrAMissingListIsNotSetAsASound() throws Exception {
        AppHost host = new AppHost();
        // Storage is granted up front, so a permission request does not come before the refusals
        // checked here.
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RoboMenuItem alarm = new RoboMenuItem(0);
        // Group 3 is the alarm, and item id 0 is the first track.
        alarm.setGroupId(3);
        // Before its playlist manager has answered, Audio304641 has no list.
        Robolectric.buildActivity(Audio304641.class, new Intent(Intent.ACTION_MAIN)).setup().get().onContextItemSelected(alarm);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        // Saves a one-item list whose only track is a live stream, so the screen host.open gives
        // has that list loaded.
        new Playlist.PlaylistFile(new Playlist("Audio304641/playlist_787485_633959_304641", new ArrayList<>(Collections.singletonList(
                new AudioItem("http://localhost/live", "Radio", "", AudioItem.Source.LIVE))))).save(host.app, "Audio304641_playlist.json");
        host.open(Audio304641.class, new Intent(Intent.ACTION_MAIN)).get().onContextItemSelected(alarm);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
