/*
 * A single method, so a lambda can implement it.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * Receives a file's tags on the main thread; null when they could not be read.
 */
interface SongInfoListener {
    void onSongInfo(SongInfo songInfo);
}
