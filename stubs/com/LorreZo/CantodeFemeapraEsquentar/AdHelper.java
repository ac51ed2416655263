package com.LorreZo.CantodeFemeapraEsquentar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad, and the ad layout
 * stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
