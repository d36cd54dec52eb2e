package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads the theme attributes and colours the toolbar and the music controls are drawn with. */
public final class ThemeUtils {
  private ThemeUtils() {}

  /** The colour the context's theme gives attr, or 0 when the theme leaves it unset. */
  public static int resolveColor(Context context, int attr) {
    return colorOf(context, attr, 0);
  }

  /** The resource (such as a style) attr points to in the context's theme, or 0 when unset. */
  public static int resolveAttr(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    try {
      return values.getResourceId(0, 0);
    } finally {
      values.recycle();
    }
  }

  /** The context with the theme overlay themeResId laid over its own theme. */
  public static Context getThemedContext(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The theme's colorPrimary, or 0 when unset. */
  public static int getPrimaryColor(Context themed) {
    return colorOf(themed, R.attr.colorPrimary, 0);
  }

  /** The theme's accent colour, or fallback when unset. */
  public static int getSecondaryColor(Context themed, int fallback) {
    return colorOf(themed, android.R.attr.colorAccent, fallback);
  }

  private static int colorOf(Context context, int attr, int fallback) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    try {
      return values.getColor(0, fallback);
    } finally {
      values.recycle();
    }
  }
}
