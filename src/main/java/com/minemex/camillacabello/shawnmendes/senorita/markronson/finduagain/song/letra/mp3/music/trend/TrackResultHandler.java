package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/**
 * Result callback tied to one AudioItem on the Audio552024 screen.
 */
final class TrackResultHandler implements MetadataLoader.ResultCallback {
    final AudioItem item;
    final Audio552024 activity;

    TrackResultHandler(Audio552024 audio552024, AudioItem audioItem) {
        activity = audio552024;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the error text; all other codes are ignored.
        if (code == MetadataLoader.ERROR_NO_PAGE || code == MetadataLoader.ERROR_BAD_PAGE) {
            activity.lastBadHtml = html;
        }
    }
}
