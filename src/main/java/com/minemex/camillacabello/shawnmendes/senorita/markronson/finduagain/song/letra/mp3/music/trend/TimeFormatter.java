package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

/** Formats a play time for the time labels. */
public final class TimeFormatter {
  private TimeFormatter() {}

  /** Milliseconds as m:ss, or h:mm:ss from one hour on. A negative time reads 0:00. */
  public static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = seconds / 60 % 60;
    return hours > 0
        ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
        : String.format("%d:%02d", minutes, seconds % 60);
  }
}
