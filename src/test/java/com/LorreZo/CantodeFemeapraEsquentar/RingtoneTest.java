/*
 * Runs each ringtone case once for each of the two screens, opening a fresh screen through AppHost
 * before every case. Helpers stand in for the user and the system: choose fires a context-menu
 * item whose group picks ringtone, notification or alarm and whose id picks the track;
 * allowWriteSettings sets the write-settings app-op; press clicks a button of the newest dialog.
 * Each case then reads the system default sound, the copied file or the latest toast to see how
 * the request ended, running AppHost's pending services before reading.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from both screens' context menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Each row is one run: the first element labels it through the {0} name pattern, and the
     * second is the screen class handed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{"Audio304640", Audio304640.class}, new Object[]{"Audio304641", Audio304641.class});
    }

    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private Activity screen;

    /**
     * The name is only read by the runner for the run's label, so the constructor keeps just the
     * class.
     */
    public RingtoneTest(String name, Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openScreen() {
        host = new AppHost();
        // host.open returns a controller, and get hands back its activity.
        screen = host.open(screenClass, new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * The position becomes the menu item's id, which the screen reads as the track index. The
     * group picks the sound type: 1 ringtone, 2 notification, 3 alarm, matching the types array
     * below. Services run right after, so that a sound queued by the selection is set before the
     * caller checks it.
     */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.runServices();
    }

    /**
     * For this app's uid and package, MODE_ERRORED is what the screen sees as a refusal of
     * WRITE_SETTINGS, and MODE_ALLOWED lets it go on without asking.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The cast fails unless the newest dialog is a support AlertDialog. Idling lets the click's
     * effects, such as a started activity or a permission request, happen before the next check.
     */
    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void eachSoundTypeIsSetFromTheTrack() {
        allowWriteSettings(true);
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Groups run 1 to 3 and index both arrays at group - 1, so group 2 checks
        // TYPE_NOTIFICATION and the notifications folder.
        for (int group = 1; group <= 3; group++) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            choose(group, 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
            // The track at position 0 is copied into that type's public folder under a name that
            // depends on the screen. File.length gives 0 for a missing file, so the size check
            // also proves the copy exists.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[group - 1]),
                    screenClass == Audio304640.class ? "abertura.wav" : "hino.wav");
            assertEquals(8044, copy.length());
        }
    }

    @Test
    public void writeSettingsAndStoragePermissionAreAskedFirst() {
        // Without the app-op, a notification pick first shows a dialog whose positive button
        // starts the system's write-settings screen for a result.
        allowWriteSettings(false);
        choose(2, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Granting the app-op and returning from that screen moves on to storage, and with the
        // rationale flag set the screen explains before asking.
        allowWriteSettings(true);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The rationale comes before the system's request.
        press(DialogInterface.BUTTON_POSITIVE);
        // The request code matches the chosen group, 2 for notification, and nothing is set while
        // the request is open.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Handing the grant back under the same code resumes the pending notification, which is
        // set once services run.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsEndInTheirMessages() throws ReflectiveOperationException {
        allowWriteSettings(true);
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 99 lies past the screen's tracks, so the selection stops with a toast.
        choose(3, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());

        // Without telephony a ringtone is refused once the storage permission is granted.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Storage is checked before telephony: with the permission denied, the ringtone pick first
        // asks for it under code 1.
        host.shadowApp.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 0);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system's own answer, which also ends the screen's pending request.
        java.lang.reflect.Method answer = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        answer.setAccessible(true);
        answer.invoke(screen, 1, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals("This device can't use a ringtone", ShadowToast.getTextOfLatestToast());
        // Running services shows that the refusal stopped the work and did not just add a toast.
        host.runServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With external storage marked removed, the alarm pick fails on the storage check although
        // the permission is still granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
