/*
 * Handles a song info result for one track: it closes the progress dialog, resets and refills the
 * owning activity's track info fields, taking artist, album and year from songInfo or blanking
 * them when it is null, then prepares the strings and shows the track info dialog.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

final class TrackInfoDialogCallback implements SongInfoListener {
    final AudioItem track;
    final Audio304641 owner;

    TrackInfoDialogCallback(Audio304641 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void onSongInfo(SongInfo songInfo) {
        owner.removeDialog(Audio304641.DIALOG_PROGRESS);
        owner.clearTrackInfoStrings();
        owner.trackInfoTitle = track.title;
        if (null != songInfo) {
            owner.trackInfoArtist = songInfo.artist;
            owner.trackInfoAlbum = songInfo.album;
            owner.trackInfoYear = songInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.prepareTrackInfoStrings();
        owner.showingTrackInfo = true;
        owner.clearHttpStatusError();
        owner.showDialog(Audio304641.DIALOG_TRACK_INFO);
    }
}
