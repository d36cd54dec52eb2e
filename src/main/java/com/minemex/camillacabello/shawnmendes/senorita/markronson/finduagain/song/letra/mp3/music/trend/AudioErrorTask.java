package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.widget.Toast;

final class AudioErrorTask implements Runnable {
    final Audio551935 activity;

    AudioErrorTask(Audio551935 audio551935) {
        this.activity = audio551935;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
