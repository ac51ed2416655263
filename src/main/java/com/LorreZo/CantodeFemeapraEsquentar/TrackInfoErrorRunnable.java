package com.LorreZo.CantodeFemeapraEsquentar;

import android.widget.Toast;

/**
 * Dialog 3 is removed before the failure toast. Toast needs a looper thread, so this runs there.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio304641 owner;

    TrackInfoErrorRunnable(Audio304641 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
