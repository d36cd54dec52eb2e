package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public class BlinkController {
  private static final long BEAT_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable beat = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, BEAT_MS);
    }
  };

  public BlinkController(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking, or restarts the beat when it is already running. */
  public void start() {
    handler.removeCallbacks(beat);
    handler.postDelayed(beat, BEAT_MS);
  }

  public void stop() {
    handler.removeCallbacks(beat);
  }
}
