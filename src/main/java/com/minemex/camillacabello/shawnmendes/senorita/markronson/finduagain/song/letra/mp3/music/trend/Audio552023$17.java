package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class Audio552023$17 implements TrackInfoCallback {

    Audio552023$17(Audio552023 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track info.
        this.outer.removeDialog(3);
        this.outer.infoTask = null; this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result clears the fields, so values from the previously shown track are not
        // displayed. The shoutcast field is cleared either way.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
            this.outer.trackInfoShoutcast = "";
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
        }

        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2) is called, whose onPrepareDialog fills the dialog.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio552023 outer;
    final AudioItem item;

}
