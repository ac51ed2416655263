/*
 * Opens each launcher screen in turn, Audio304640 then Audio304641, in one shared AppHost with a
 * launcher intent. For each, it prints the title, the track title with the current and total time,
 * and the text of every list row that fits a laid-out screen. It asserts nothing and only shows
 * what the app displays.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its Robolectric host, each launcher screen in turn, and prints what the
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void start() {
        AppHost host = new AppHost();
        for (Class<? extends Activity> screen : new Class[]{Audio304640.class, Audio304641.class}) {
            // Both screens share one host, so the second finds the services already in the state
            // the first left them.
            Activity activity = host.open(screen, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
            System.out.println("== " + activity.getTitle());
            System.out.println("   " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
            for (String row : AppHost.rows(activity)) {
                System.out.println(" - " + row);
            }
        }
    }
}
