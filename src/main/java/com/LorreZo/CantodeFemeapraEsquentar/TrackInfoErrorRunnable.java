package com.LorreZo.CantodeFemeapraEsquentar;

import android.widget.Toast;

/**
 * The progress dialog is removed before the failure toast. Toast needs a looper thread, so this
 * runs there.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio304641 owner;

    TrackInfoErrorRunnable(Audio304641 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio304641.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
