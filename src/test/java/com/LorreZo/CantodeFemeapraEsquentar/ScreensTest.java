/*
 * Opens each screen the way the launcher would, then checks its title and the labels of its list
 * rows in order, through AppHost's open and rows helpers.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static Intent launcher() {
        // A main action plus the launcher category, the intent a home screen sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void audio304640OpensWithItsTracks() {
        AppHost host = new AppHost();
        Audio304640 screen = host.open(Audio304640.class, launcher()).get();
        assertEquals("Canto de Fé", screen.getTitle().toString());
        assertEquals(Arrays.asList("Canto de Abertura", "Canto de Louvor", "Canto Final"), AppHost.rows(screen));
    }

    @Test
    public void audio304641OpensWithItsExpandedTracks() {
        AppHost host = new AppHost();
        Audio304641 screen = host.open(Audio304641.class, launcher()).get();
        assertEquals("Canto de Fé: Coleção", screen.getTitle().toString());
        assertEquals(Arrays.asList("Hino", "Louvor da Manhã", "Louvor da Noite"), AppHost.rows(screen));
    }
}
