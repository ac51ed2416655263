/*
 * Sets up a Robolectric world in which the app's screens and services run together in one test.
 * The constructor clears leftover static state, fakes mounted external storage and a small media
 * store, and creates one AudioService and one AudioCacheService. It also makes AsyncTask bodies
 * run inline and registers both services so that binding with the matching intents returns their
 * real binders. Tests open screens with open, then drain the service starts the app queued with
 * runServices. runServices feeds each start to the same two service instances or runs an
 * IntentService to completion.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the Android system for the app under Robolectric: it binds the screens to a
 * real AudioService and AudioCacheService, runs the services the app starts, and runs AsyncTasks
 * at once.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final AudioService audioService;
    final AudioCacheService cacheService;

    /**
     * Binds are matched with filterEquals (action, data, type, component and categories), so a
     * screen's bind intent must agree with these. runServices uses the same two intents to skip
     * binds.
     */
    private final Intent audioBind = new Intent("com.LorreZo.CantodeFemeapraEsquentar.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    AppHost() {
        // Runs before any service is created, so the new services register with a fresh broadcast
        // manager and an empty cache state.
        resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Task bodies run on the calling thread instead of a pool, so their work is done by the
        // time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Screens that bind get these instances' binders, so they talk to the very services the
        // tests inspect.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audioService.onBind(audioBind));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheBind));
    }

    /**
     * Robolectric resets Android's own statics between tests, not the support library's nor the
     * app's: the broadcast manager would still deliver to the screens of earlier tests.
     */
    static void resetStatics() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the singleton nulled, the next getInstance builds a manager with no receivers.
            instance.set(null, null);
            java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Both playlist managers keep a current playlist statically; clearing them stops one
        // test's list from leaking into the next.
        Audio304640_PlaylistManager.setCurrentPlaylist(null);
        Audio304641_PlaylistManager.setCurrentPlaylist(null);
    }

    <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start, resume and visible. The services it asked
        // for along the way are then run.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /**
     * Runs every service start the app has asked for, and what those start in turn.
     */
    @SuppressWarnings("unchecked")
    List<Intent> runServices() {
        List<Intent> handled = new ArrayList<>();
        // Idling before the loop lets posted work queue its starts. Idling after each start lets
        // that start queue further ones, until none are left.
        idle();
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
            // Robolectric lists binds too; a bind doesn't start a service.
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                continue;
            }
            handled.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The start goes to the same instance the binds reach, with flags 0 and start id
                // 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
                    // Any other service is built as an IntentService, made to handle this one
                    // intent and destroyed, all before the next queued start is taken.
                    Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return handled;
    }

    /**
     * The part of the system's media store that setting a sound uses: rows that keep their MIME
     * type.
     */
    static final class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Maps each inserted row's URI to the MIME type it was inserted with.
         */
        private final java.util.Map<android.net.Uri, String> types = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Ids run 1, 2, 3 in insertion order, so the first insert returns the given URI with
            // /1 appended.
            android.net.Uri row = android.content.ContentUris.withAppendedId(uri, types.size() + 1);
            types.put(row, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            return row;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // A row that was never inserted gives null.
            return types.get(uri);
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only insert and getType keep data; query, update and delete do nothing.
            return null;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    static void idle() {
        // Runs everything queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of a screen's list rows, laid out as the user sees them.
     */
    static List<String> rows(android.app.Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView create its rows;
        // without it the list has no children. Only the rows that fit that height are returned.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is cast to a TextView, matching the single-TextView rows TrackAdapter
            // binds.
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
