/*
 * Runs one app screen under Robolectric with native graphics, as a launcher would start it, and
 * waits for its list to fill. It saves a PNG of the window under target/screenshots and prints the
 * title and the text of each visible row. AppHost supplies the media host and its clock, and
 * start() must come before the launch.
 */
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the screen named by -Dscreen in Robolectric, the way the
 * launcher does, with the stub media host running, then saves a screenshot and prints the rows.
 * -Dtap=N taps a row first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
  @Test
  public void start() throws Exception {
    // Without -Dscreen, Audio552023 is launched.
    String screen = System.getProperty("screen", "Audio552023");
    AppHost.start();
    // The class name is this package plus the screen name, so -Dscreen must name an Activity class
    // in this package.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    final Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Waits until the adapter is set and at least one row is laid out, with 10000 as the limit.
    AppHost.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 10000);
    // The condition never holds, so this call only gives the screen more time, up to its limit,
    // before the capture.
    AppHost.runUntil(() -> false, 1000);
    // -Dtap=N taps row N, then lets the host's clock run for three seconds of playing.
    int tap = Integer.getInteger("tap", -1);
    if (tap >= 0) {
      list.getChildAt(tap).performClick();
      for (int i = 0; i < 30; i++) {
        // Each pass turns the host once and advances the main looper by 100 ms.
        AppHost.turn();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      }
    }
    View root = activity.getWindow().getDecorView();
    // The decor view must already be laid out; a zero width or height makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Relative path, resolved against the JVM working directory.
    File png = new File("target/screenshots/" + screen + ".png");
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(screen + ": " + activity.getTitle() + " (screenshot " + png + ")");
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println("  row " + i + ": " + text(list.getChildAt(i)));
    }
  }

  /**
   * Flattens a row to its text: a TextView gives its own text, a group joins its children's
   * non-empty texts with " | ", e.g. "Song | Artist", and any other view gives "".
   */
  private static String text(View view) {
    if (view instanceof TextView) {
      return ((TextView) view).getText().toString();
    }
    StringBuilder sb = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        String t = text(((ViewGroup) view).getChildAt(i));
        if (!t.isEmpty()) {
          sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
      }
    }
    return sb.toString();
  }
}
