/*
 * Handles looked-up track info for one item. It closes dialog 3 and opens dialog 2 with the item's
 * title and description, plus artist, album and year from the result.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class AudioInfoListener implements TrackInfoCallback {
    final Audio551935 activity;
    private final AudioItem item;

    AudioInfoListener(Audio551935 audio551935, AudioItem audioItem) {
        this.activity = audio551935;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves those three fields empty instead of failing, so the dialog still
        // opens with the item's own text.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated and the flag is set, the reverse
        // of the order in the fallback task.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
