/*
 * Receives the looked-up TrackInfo for one AudioItem, closes the metadata-fetch dialog, fills the
 * track-info fields on Audio552024 and shows the track-info dialog.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class TrackInfoHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio552024 activity;

    TrackInfoHandler(Audio552024 audio552024, AudioItem audioItem) {
        activity = audio552024;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio552024.DIALOG_METADATA_GET);
        activity.clearPendingTrackInfo();
        // Title and description always come from the item, never from the lookup result.
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, which gives the same dialog as
        // TrackInfoFallback.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // All fields and the showing flag are set before prepareTrackDialog and showDialog run.
        activity.showingTrackInfo = true;
        activity.prepareTrackDialog();
        activity.showDialog(Audio552024.DIALOG_TRACK_INFO);
    }
}
