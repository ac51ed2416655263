/*
 * STREAM is the only constant, and PodcastPreferences returns it for every screen.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * How the audio is played: the app streams it with its own player.
 */
public enum PlayerType {
    STREAM
}
