/*
 * Holds a stream's listener counts, bitrate and current description in package-visible fields that
 * a loader fills in directly.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * The statistics of a live stream as its server reports them.
 */
public class TrackInfo {
    /**
     * Never filled in, so every caller shares zero counts and an empty description.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description = "";

    /**
     * The shared instance that stands for "no statistics".
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * What the stream is playing now, or "".
     */
    String getDescription() {
        return description;
    }
}
