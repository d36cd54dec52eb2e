/*
 * Runnable that, when run, closes the activity's track-info progress dialog and shows a long toast
 * saying the track info could not be read.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.widget.Toast;

final class Audio552023_TrackInfoError implements Runnable {

    Audio552023_TrackInfoError(Audio552023 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio552023.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio552023 activity;
}
