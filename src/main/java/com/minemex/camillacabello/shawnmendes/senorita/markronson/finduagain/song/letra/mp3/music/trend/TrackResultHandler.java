package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * Result callback tied to one AudioItem on the Audio552024 screen.
 */
final class TrackResultHandler implements MetadataLoader.ResultCallback {
    final AudioItem item;
    final Audio552024 activity;

    TrackResultHandler(Audio552024 audio552024, AudioItem audioitem) {
        activity = audio552024;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        activity.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the error text; all other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
