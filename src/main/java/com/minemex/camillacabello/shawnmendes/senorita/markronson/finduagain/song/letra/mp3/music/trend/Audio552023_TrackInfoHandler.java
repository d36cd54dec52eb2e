/*
 * Called with a track's tags, or null when they could not be read, and shows them for the track
 * that was asked about. It clears the activity's running-loader state, fills the activity's
 * track-info fields from the tags and from the item, and then opens the track-info dialog.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class Audio552023_TrackInfoHandler implements TrackInfoCallback {

    Audio552023_TrackInfoHandler(Audio552023 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track-info dialog is shown.
        this.activity.removeDialog(Audio552023.DIALOG_GETTING_TRACK_INFO);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        // The title comes from the playlist item, not from the tags, so it is set whether or not
        // the tags were read.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
            this.activity.trackInfoShoutcast = "";
        } else {
            // A null result, such as AssetInfoLoader returns on an IOException, blanks every tag
            // field with "" rather than null.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
        }

        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(Audio552023.DIALOG_TRACK_INFO) is called, whose onPrepareDialog fills the dialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio552023.DIALOG_TRACK_INFO);
    }

    final Audio552023 activity;
    final AudioItem item;

}
