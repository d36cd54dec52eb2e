/*
 * When run, shows the track-info dialog using only the AudioItem: its title and description are
 * copied, and artist, album, year and shoutcast are blanked.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio552024 activity;

    TrackInfoFallback(Audio552024 audio552024, AudioItem audioItem) {
        activity = audio552024;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The pending lookup is cleared before the dialog is prepared.
        activity.removeDialog(Audio552024.DIALOG_METADATA_GET);
        activity.clearPendingTrackInfo();
        // Here prepareTrackDialog runs before the fields are set, whereas TrackInfoHandler calls
        // it after.
        activity.prepareTrackDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio552024.DIALOG_TRACK_INFO);
    }
}
