package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class Audio552023$16 implements MetadataLoader.ResultCallback {

    Audio552023$16(Audio552023 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    /**
     * Only result codes -3 and -1 keep the returned HTML. All other codes are ignored.
     */
    @Override
    public final void onError(String html, int resultCode) {
        if (resultCode != -3) {
            if (resultCode != -1) {
                return;
            }
        }

        this.outer.lastBadHtml = html;
    }

    final Audio552023 outer;
    final AudioItem item;

}
