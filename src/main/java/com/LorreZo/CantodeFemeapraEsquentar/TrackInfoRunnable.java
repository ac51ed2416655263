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
        owner.removeDialog(Audio304641.DIALOG_PROGRESS);
        // Clearing comes first and prepareTrackInfoStrings comes after the fields are filled,
        // before the track info dialog is shown.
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
        owner.showDialog(Audio304641.DIALOG_TRACK_INFO);
    }
}
