/*
 * Exercises the audio cache end to end under Robolectric, with a LoopbackServer as the remote host
 * and AppHost running the screens and services. Each test gets a fresh server, a host with
 * 10-second fake media, and a receiver that records the short names of AudioCache broadcasts in
 * arrival order. Downloads are started either from Audio304641's context menu, where the group id
 * picks the action and the item id the row, or directly on the cache service. Results are checked
 * through the service, the files on disk and the saved cache file.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The audio cache: downloads over HTTP from a loopback server, the cache files, and the screens'
 * cache actions.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The prefix shared by the app's action, broadcast and extra names.
     */
    private static final String PREFIX = "com.LorreZo.CantodeFemeapraEsquentar.";
    private LoopbackServer server;
    private AppHost host;
    /**
     * Filled by the receiver registered in setUp; tests clear it before the steps they compare.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new LoopbackServer();
        // Set before the host is built, so every MediaPlayer made afterwards reports 10000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        // Registered after AppHost has reset the broadcast manager, so it hears only this test's
        // broadcasts.
        listen("AudioCache", broadcasts, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
    }

    /**
     * Keeps the names of the given broadcasts of a sender, in the order they come.
     */
    private void listen(String sender, List<String> into, String... names) {
        // For example, sender AudioCache and name DOWNLOADED match PREFIX +
        // "AudioCache.broadcast.DOWNLOADED", which is recorded as DOWNLOADED.
        String prefix = PREFIX + sender + ".broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches only if the filter holds all of its categories, so broadcasts sent
        // with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Closes the server opened in setUp, even when the test failed.
        server.close();
    }

    /**
     * Audio304641 with a saved list of two remote tracks, the second a slow one.
     */
    private Audio304641 openWithRemoteTracks() throws IOException {
        List<AudioItem> items = Arrays.asList(new AudioItem(server.url("/track.mp3"), "Remote", "", AudioItem.Source.REMOTE),
                new AudioItem(server.url("/slow.mp3"), "Slow", "", AudioItem.Source.REMOTE));
        // Saved under the file name and id Audio304641's list uses, so the screen opens on these
        // two tracks.
        new Playlist.PlaylistFile(new Playlist("Audio304641/playlist_787485_633959_304641", new ArrayList<>(items)))
                .save(host.app, "Audio304641_playlist.json");
        return host.open(Audio304641.class, new Intent(Intent.ACTION_MAIN)).get();
    }

    private List<Intent> contextItem(Audio304641 screen, int group, int position, boolean run) {
        // The item id is the row position and the group id picks the action; the item is handed
        // straight to the screen as if chosen from the long-press menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // With run false, the starts stay queued so a test can add more or drive them by hand, and
        // null is returned.
        return run ? host.runServices() : null;
    }

    @Test
    public void downloaderSendsTheAcceptHeaderReportsProgressAndRefusesHtml() throws IOException {
        File file = new File(host.app.getCacheDir(), "t.mp3");
        // seen[0] holds the total from setTotalBytes, made negative to act as a stop flag. seen[1]
        // holds the last progress count.
        final long[] seen = new long[2];
        Downloader.ProgressListener listener = new Downloader.ProgressListener() {
            public int getBufferSize() {
                return 100000;
            }

            public boolean onProgress(long bytes) {
                seen[1] = bytes;
                // Asks to stop only at 200000 bytes or more and only while seen[0] is negative, so
                // the first download runs to the end.
                return bytes >= 200000 && seen[0] < 0;
            }

            public void setTotalBytes(long total) {
                // With seen[0] at -1, a total T is stored as -T so the stop flag survives;
                // otherwise T itself is stored.
                seen[0] = seen[0] < 0 ? -total : total;
            }
        };
        Downloader.download(server.url("/track.mp3"), file, "audio/*", Collections.singletonList("text/html"), listener);
        assertEquals(LoopbackServer.SIZE, file.length());
        assertEquals(LoopbackServer.SIZE, seen[0]);
        assertEquals(LoopbackServer.SIZE, seen[1]);
        assertEquals("audio/*", server.acceptHeaders.get(0));

        // A listener that answers true stops the download and leaves no file.
        seen[0] = -1;
        Downloader.download(server.url("/track.mp3"), file, null, null, listener);
        // With 100000-byte buffers, progress is reported at 100000 and then 200000, where the
        // listener stops it.
        assertEquals(200000, seen[1]);
        assertFalse(file.exists());

        // The HTML page must be refused by its type and the missing path by the server's answer;
        // both must throw and leave no file behind.
        for (String path : new String[]{"/page.html", "/missing.mp3"}) {
            try {
                Downloader.download(server.url(path), file, "audio/*", Collections.singletonList("text/html"), listener);
                fail(path);
            } catch (IOException expected) {
                assertFalse(file.exists());
            }
        }
    }

    @Test
    public void downloadThenPlayFetchesTheTrackAndPlaysItFromTheCache() throws IOException {
        Audio304641 screen = openWithRemoteTracks();
        String url = server.url("/track.mp3");
        // Cleared so that only this download's broadcasts are compared.
        broadcasts.clear();
        // Group 11 on row 0 must both download the track and play it.
        contextItem(screen, 11, 0, true);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        File cached = new File(host.cacheService.getFilePath(url));
        assertEquals(LoopbackServer.SIZE, cached.length());
        assertTrue(host.cacheService.isDownloaded(url));
        assertTrue(host.audioService.isPlaying());
        // Not streaming shows that the player uses the cached file rather than the URL.
        assertFalse(host.audioService.isStreaming());
        assertEquals("Remote", host.audioService.getNowPlayingText());

        // Asked again, the download is refused as already in the cache.
        host.cacheService.download(url);
        // No FileDownloader may be started for a track that is already cached.
        for (Intent started : host.runServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
        }
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));

        // That answer ends its count of downloads, so a later download is still saved in the cache file.
        String later = server.url("/later.mp3");
        host.cacheService.download(later);
        host.runServices();
        // Read straight from the saved file, not from the service, to prove the write happened.
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isDownloaded(later));
    }

    @Test
    public void downloadAndDeleteThroughTheMenuAndThroughIntents() throws IOException {
        // Makes bindService fail for the cache service.
        host.shadowApp.declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        Audio304641 screen = openWithRemoteTracks();
        String url = server.url("/track.mp3");
        // Without a bound cache service the screen asks it by intent.
        List<Intent> started = contextItem(screen, 12, 0, true);
        // The first start handled is the screen's DOWNLOAD request; group 12 asks only for a
        // download and group 19 for a delete.
        assertEquals(PREFIX + "AudioCache.action.DOWNLOAD", started.get(0).getAction());
        assertTrue(host.cacheService.isDownloaded(url));
        String path = host.cacheService.getFilePath(url);

        started = contextItem(screen, 19, 0, true);
        assertEquals(PREFIX + "AudioCache.action.DELETE", started.get(0).getAction());
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isDownloaded(url));
        // After a delete, the item stays known with status READY instead of being removed.
        assertEquals(CacheItem.CacheStatus.READY, host.cacheService.getCacheItem(url).status);
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aCancelQueuedBehindItsDownloadIsNoDownload() throws IOException {
        Audio304641 screen = openWithRemoteTracks();
        String url = server.url("/track.mp3");
        broadcasts.clear();
        // Neither request runs until runServices, so the cancel (group 13) reaches the cache
        // service before any download has begun, and it must not stop the download.
        contextItem(screen, 12, 0, false);
        contextItem(screen, 13, 0, false);
        host.runServices();
        assertTrue(host.cacheService.isDownloaded(url));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
    }

    /**
     * Skips queued starts until one is for the named service. Running out first gives a null
     * intent and a NullPointerException, which fails the test.
     */
    private Intent nextStarted(String service) {
        AppHost.idle();
        Intent intent;
        do {
            intent = host.shadowApp.getNextStartedService();
        } while (!intent.getComponent().getClassName().endsWith(service));
        return intent;
    }

    @Test
    public void cancelStopsADownloadMidway() throws Exception {
        Audio304641 screen = openWithRemoteTracks();
        String url = server.url("/slow.mp3");
        contextItem(screen, 12, 1, false);
        Intent download = nextStarted("FileDownloader");
        // The downloader runs on its own worker thread, as on a device, and the cancel reaches it
        // on the main thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onStartCommand hands the intent to the service's worker, so this returns while slow.mp3
        // is still being fetched.
        downloader.onStartCommand(download, 0, 1);
        // Waits until the server has sent half of slow.mp3, so the cancel arrives mid-download.
        server.slowHalfSent.await();
        contextItem(screen, 13, 1, false);
        // The cancel goes to the same running downloader with start id 2.
        Intent cancel = nextStarted("FileDownloader");        downloader.onStartCommand(cancel, 0, 2);
        downloader.onDestroy();
        // Lets the server finish sending; the cancelled download must still discard its partial
        // file.
        server.slowMayFinish.countDown();
        File partial = new File(host.cacheService.getFilePath(url));
        // Polls for up to 100 × 50 ms, that is 5 s, for the worker to remove the file.
        for (int i = 0; i < 100 && partial.exists(); i++) {
            Thread.sleep(50);
        }
        // Runs any main-thread work the worker has posted before the status is checked.
        AppHost.idle();
        assertFalse(partial.exists());
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.cacheService.getCacheItem(url).status);
        assertFalse(host.cacheService.isDownloaded(url));
    }

    @Test
    public void theCacheSurvivesARestartOfTheService() throws IOException {
        Audio304641 screen = openWithRemoteTracks();
        String url = server.url("/track.mp3");
        contextItem(screen, 12, 0, true);
        // SAVE_CACHE writes the in-memory cache to audio_cache.dat.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Clears the static cache maps, so the new instance starts empty as in a fresh process.
        AppHost.resetStatics();
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.changeCache("audio_cache.dat");
        // changeCache only starts the load; it is complete once the queued starts are run.
        assertFalse(restarted.isDownloaded(url));
        host.runServices();
        assertTrue(restarted.isDownloaded(url));
        assertEquals(host.cacheService.getFilePath(url), restarted.getFilePath(url));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        host.cacheService.changeCache("audio_cache.dat");
        host.runServices();
        String url = server.url("/track.mp3");
        File file = new File(host.app.getCacheDir(), "other.mp3");
        // A DOWNLOADED result naming other_cache.dat must update that file through
        // AudioCacheUpdater and leave the loaded cache untouched.
        Intent result = new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.TO_PATH", file.getPath())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(result);
        List<Intent> started = host.runServices();
        assertEquals(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", started.get(0).getAction());
        assertFalse(host.cacheService.containsItem(url));
        AudioCacheMap other = AudioCacheMap.read(host.app, "other_cache.dat");
        assertTrue(other.isDownloaded(url));
        assertEquals(file.getPath(), other.getPath(url));
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aPendingDownloadIsStartedOnce() {
        host.cacheService.changeCache("audio_cache.dat");
        host.runServices();
        String url = server.url("/track.mp3");
        // Both calls return true, but the second must not queue another FileDownloader.
        assertTrue(host.cacheService.download(url));
        assertTrue(host.cacheService.download(url));
        AppHost.idle();
        assertEquals(FileDownloader.class.getName(), host.shadowApp.getNextStartedService().getComponent().getClassName());
        // Null proves no second start was queued.
        assertNull(host.shadowApp.getNextStartedService());
    }

    @Test
    public void aPreloadedScreenCacheIsMergedAndItsFileDeleted() throws IOException {
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setPath("https://example.invalid/a.mp3", "/a.mp3");
        screenCache.setDownloaded("https://example.invalid/a.mp3", true);
        // Written under the screen's cache file name before the screen opens, so opening it
        // triggers the merge.
        screenCache.write(host.app, "Audio304641_cache.dat");

        openWithRemoteTracks();
        assertTrue(host.cacheService.isDownloaded("https://example.invalid/a.mp3"));
        // The screen's file is gone once its entries are merged into the service's cache.
        assertFalse(host.app.getFileStreamPath("Audio304641_cache.dat").exists());
        host.cacheService.preloadCache("Audio304641_cache.dat");
        AppHost.idle();
        // Preloading a file that no longer exists starts no service.
        assertNull(host.shadowApp.getNextStartedService());
    }

    @Test
    public void syncOnConnectDropsStoredItemsWhoseFileIsGone() throws IOException {
        // Only louvor.wav gets a real file; abertura.wav is recorded as downloaded, but its file
        // is missing.
        File kept = new File(host.app.getCacheDir(), "louvor.wav");
        kept.createNewFile();
        AudioCacheMap saved = new AudioCacheMap(null);
        for (String url : new String[]{"abertura.wav", "louvor.wav"}) {
            saved.setPath(url, new File(host.app.getCacheDir(), url).getPath());
            saved.setDownloaded(url, true);
        }
        saved.write(host.app, "audio_cache.dat");
        host.open(Audio304640.class, new Intent(Intent.ACTION_MAIN));
        // The first screen loads the saved cache as it stands, without checking files.
        assertTrue(host.cacheService.isDownloaded("abertura.wav"));

        // The next screen finds the cache loaded and checks its tracks' files.
        host.open(Audio304640.class, new Intent(Intent.ACTION_MAIN));
        // abertura.wav is dropped because its file is gone.
        assertFalse(host.cacheService.isDownloaded("abertura.wav"));
        assertTrue(host.cacheService.isDownloaded("louvor.wav"));
    }

    @Test
    public void aDownloadBeforeTheFirstCacheFileIsKeptInIt() {
        String url = server.url("/track.mp3");
        host.cacheService.download(url);
        host.runServices();
        // Moving to the first cache file must keep the download made before it.
        host.cacheService.changeCache("audio_cache.dat");
        host.runServices();
        assertTrue(host.cacheService.isDownloaded(url));
    }

    @Test
    public void aDownloadAskedOfflineEndsItsCount() {
        // No active network makes the device look offline.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(host.cacheService.download(server.url("/track.mp3")));
        // Refused offline, the request still ends its count, so the service leaves the foreground.
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedToo() throws Exception {
        host.cacheService.changeCache("audio_cache.dat");
        host.runServices();
        // Called directly, so its AudioCacheSaver start stays queued for the test to run by hand.
        host.cacheService.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = nextStarted("AudioCacheSaver");
        // The saver writes the file, and its answer comes only after the change below.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Sleeps 2 ms so the change below comes after the save, not in the same instant.
        Thread.sleep(2);
        host.cacheService.updateStatus("hino.wav", CacheItem.CacheStatus.STOPPED);
        // Idling now delivers the saver's answer after the change has been made.
        AppHost.idle();
        // ONLY_IF_CHANGED must still save, because the change came after the data the saver wrote.
        host.cacheService.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        host.runServices();
        assertEquals(CacheItem.CacheStatus.STOPPED, AudioCacheMap.read(host.app, "audio_cache.dat").getStatus("hino.wav"));
    }

    @Test
    public void downloaderRequestsWithoutExtrasAreAnswered() {
        List<String> answers = new ArrayList<>();
        listen("FileDownloader", answers, "ERROR", "CANCELLED");
        // Created with an intent that has no extras and handled once, which must be answered with
        // ERROR.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, new Intent(host.app, FileDownloader.class))
                .create().handleIntent().get();
        // A cancel with no URI cancels whatever runs.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 2);
        AppHost.idle();
        // ERROR answers the request without extras and CANCELLED answers the cancel, in that
        // order.
        assertEquals(Arrays.asList("ERROR", "CANCELLED"), answers);
    }
}
