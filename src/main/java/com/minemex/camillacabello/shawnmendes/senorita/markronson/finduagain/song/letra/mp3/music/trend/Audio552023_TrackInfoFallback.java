/*
 * Runnable that opens the track-info dialog for an item whose tags were not read, filling the
 * dialog only from the item's own title and description.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class Audio552023_TrackInfoFallback implements Runnable {

    Audio552023_TrackInfoFallback(Audio552023 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    /**
     * Same sequence as the loaded-info callback, but every field except title and description is
     * blank.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio552023.DIALOG_GETTING_TRACK_INFO);
        this.activity.infoTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0, so the new text starts at its top and not where the
        // last track's text was left.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio552023.DIALOG_TRACK_INFO);
    }

    final Audio552023 activity;
    final AudioItem item;

}
