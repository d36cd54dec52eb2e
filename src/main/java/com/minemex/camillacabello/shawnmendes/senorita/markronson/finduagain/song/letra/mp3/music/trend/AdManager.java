// Stand-in for the ad service: no ad network here (see the class comment below).
package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service. This build has no ad network, so no ad is ever shown: the
 * ad container is hidden and takes no room.
 */
public final class AdManager {
  private AdManager() {}

  /** Puts the screen's ad into container, which is null when the layout has none. */
  public static void attach(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  /** Asks for a fresh ad when a screen comes back; without an ad network there is none to fetch. */
  public static void refresh() {}
}
