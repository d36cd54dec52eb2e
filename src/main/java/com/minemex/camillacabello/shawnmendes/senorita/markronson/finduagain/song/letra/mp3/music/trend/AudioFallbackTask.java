/*
 * Closes dialog 3 and opens dialog 2 filled only from the item: its title and description, with
 * artist, album, year and the shoutcast field set to empty strings.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class AudioFallbackTask implements Runnable {
    final Audio551935 activity;
    private final AudioItem item;

    AudioFallbackTask(Audio551935 audio551935, AudioItem audioItem) {
        this.activity = audio551935;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoState();
        // The dialog is prepared before the fields are filled, and updateTrackInfoViews then
        // pushes them into the views.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
