/*
 * Passes a metadata result for one item to the activity's showTrackInfo. On certain errors it
 * records the failing stream URL on the activity.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class AudioResultListener implements MetadataLoader.ResultCallback {
    final Audio551935 activity;
    private final AudioItem item;

    AudioResultListener(Audio551935 audio551935, AudioItem audioItem) {
        this.activity = audio551935;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        // Only codes -3 and -1 keep the URL. Other error codes are ignored.
        if (error == MetadataLoader.ERROR_NO_PAGE || error == MetadataLoader.ERROR_BAD_PAGE) {
            // Only the most recent such URL is kept; each match overwrites the previous one.
            this.activity.lastBadStreamUrl = streamUrl;
        }
    }
}
