/*
 * Checks that TimeFormatter renders milliseconds as m:ss below one hour and as h:mm:ss from one
 * hour on.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
  @Test
  public void minutesAndSecondsThenHoursFromOneHourOn() {
    assertEquals("0:00", TimeFormatter.format(0));
    // Negative input is treated like zero.
    assertEquals("0:00", TimeFormatter.format(-1));
    assertEquals("0:59", TimeFormatter.format(59999));
    assertEquals("1:05", TimeFormatter.format(65000));
    assertEquals("59:59", TimeFormatter.format(3599999));
    // At exactly 3600000 ms the format gains an hours field.
    assertEquals("1:00:00", TimeFormatter.format(3600000));
    assertEquals("10:02:03", TimeFormatter.format(36123000));
  }
}
