package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so an intent that equals an older
 * one still gets its own PendingIntent with its own extras. The count starts from the clock, so
 * codes from an earlier run of the app, whose PendingIntents may still be pending, are not reused.
 */
public final class IdGenerator {
  private static final AtomicInteger NEXT =
      new AtomicInteger((int) (System.currentTimeMillis() / 1000));

  private IdGenerator() {}

  /** A request code no earlier call has returned. */
  public static int next() {
    return NEXT.getAndIncrement();
  }
}
