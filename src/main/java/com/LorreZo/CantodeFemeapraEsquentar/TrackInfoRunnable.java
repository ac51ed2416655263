package com.LorreZo.CantodeFemeapraEsquentar;

/**
 * Shows track info from the track alone, with artist, album, year and shoutcast left blank.
 */
final class TrackInfoRunnable implements Runnable {
    final AudioItem track;
    final Audio304641 owner;

    TrackInfoRunnable(Audio304641 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing comes first and prepareTrackInfoStrings comes after the fields are filled,
        // before dialog 2 is shown.
        owner.clearTrackInfoStrings();
        owner.clearHttpStatusError();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.prepareTrackInfoStrings();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
