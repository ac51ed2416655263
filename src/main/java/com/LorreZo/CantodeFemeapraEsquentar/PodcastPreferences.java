/*
 * getPlayerType ignores its context and returns STREAM on every call; no preference is stored.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import android.content.Context;

/**
 * The player preferences of the app.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has one player, so every screen plays through the stream player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
