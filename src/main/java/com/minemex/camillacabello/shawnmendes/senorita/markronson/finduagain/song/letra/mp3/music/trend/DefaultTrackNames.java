package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.Context;

/** The name a screen shares when no track is playing: the app's own name. */
public final class DefaultTrackNames {
  private DefaultTrackNames() {}

  /** The string resource that names the app, or 0 when its label is plain text. */
  public static int getDefaultThemeId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The name behind a resource from getDefaultThemeId, or the app's label for 0 or -1. */
  public static String getDefaultName(Context context, int nameResId) {
    return nameResId > 0
        ? context.getString(nameResId)
        : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
