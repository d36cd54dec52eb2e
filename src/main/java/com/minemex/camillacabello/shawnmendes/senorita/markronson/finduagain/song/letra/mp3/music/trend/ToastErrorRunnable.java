/*
 * When run, closes the metadata-fetch dialog on the Audio552024 instance and shows a long toast
 * saying track info could not be fetched.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Audio552024 activity;

    ToastErrorRunnable(Audio552024 audio552024) {
        activity = audio552024;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio552024.DIALOG_METADATA_GET);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
