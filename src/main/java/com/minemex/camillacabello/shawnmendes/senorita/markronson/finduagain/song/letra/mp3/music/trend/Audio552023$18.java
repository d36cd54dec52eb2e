package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class Audio552023$18 implements Runnable {

    Audio552023$18(Audio552023 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Same sequence as the loaded-info callback, but every field except title and description is
     * blank.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.infoTask = null; this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio552023 outer;
    final AudioItem item;

}
