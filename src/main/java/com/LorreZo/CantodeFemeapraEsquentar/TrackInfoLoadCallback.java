/*
 * Receives the outcome of a track info load for one track: details go with the track to the
 * owner's showTrackInfoOnUIThread, and an error may store the returned text on the owner.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

final class TrackInfoLoadCallback implements TrackInfoLoader.Listener {
    final AudioItem track;
    final Audio304641 owner;

    TrackInfoLoadCallback(Audio304641 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void onLoaded(TrackInfo details) {
        owner.showTrackInfoOnUIThread(track, details);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // The returned text is kept only for ERROR_PAGE and ERROR_FETCH.
        if (errorCode == TrackInfoLoader.ERROR_PAGE
                || errorCode == TrackInfoLoader.ERROR_FETCH) {
            owner.lastBadHtml = html;
        }
    }
}
