/*
 * Callback for one MetadataLoader request: a result is passed with its AudioItem to showTrackInfo,
 * and some errors record the failing stream URL.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class TrackResultHandler implements MetadataLoader.ResultCallback {
    final AudioItem item;
    final Audio552024 activity;

    TrackResultHandler(Audio552024 audio552024, AudioItem audioItem) {
        activity = audio552024;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        // The item stored at construction pairs the result with the track it was requested for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the stream URL; a connection error is ignored.
        if (code == MetadataLoader.ERROR_NO_PAGE || code == MetadataLoader.ERROR_BAD_PAGE) {
            // Other error codes leave lastBadStreamUrl unchanged.
            activity.lastBadStreamUrl = streamUrl;
        }
    }
}
