/*
 * Receives the MetadataLoader outcome for one item: a result is handed with that item to the
 * activity's showTrackInfo, and some errors record the failed stream URL on the activity.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

final class Audio552023_TrackResultHandler implements MetadataLoader.ResultCallback {

    Audio552023_TrackResultHandler(Audio552023 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        this.activity.showTrackInfo(this.item, result);
    }

    /**
     * Only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the failed stream URL. All other codes are ignored.
     */
    @Override
    public final void onError(String streamUrl, int resultCode) {
        if (resultCode != MetadataLoader.ERROR_NO_PAGE) {
            if (resultCode != MetadataLoader.ERROR_BAD_PAGE) {
                return;
            }
        }

        // Each such failure overwrites the URL stored by any earlier one.
        this.activity.lastBadStreamUrl = streamUrl;
    }

    final Audio552023 activity;
    final AudioItem item;

}
