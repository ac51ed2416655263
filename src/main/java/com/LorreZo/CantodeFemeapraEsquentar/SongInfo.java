/*
 * Plain holder of four tag strings, each null until set.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * The tags of an audio file.
 */
class SongInfo {
    String title;
    String artist;
    String album;
    String year;
}
