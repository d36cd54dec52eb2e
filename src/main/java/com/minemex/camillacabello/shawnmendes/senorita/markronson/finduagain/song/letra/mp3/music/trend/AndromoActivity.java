package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Toolbar;

/**
 * The base of the playlist screens. onCreate lays the screen out through the setContentView()
 * hook and makes the layout's toolbar the action bar. Once the screen's own onCreate has run, the
 * toolbar's colour goes to onToolbarSwatchReady, and onDelayedAdLoad follows when the screen is up.
 */
public abstract class AndromoActivity extends FragmentActivity {

  /** Tells whether a parent screen of an activity is part of this app. */
  public static class ParentChecker {
    /**
     * True when a class named by the activity's getParentClassNamesArray() is an activity of this
     * app. The style names the look the screen asks for; this app has only "material".
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      for (String name : activity.getParentClassNamesArray()) {
        try {
          activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
          // not one of this app's screens
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar == null) {
      return;
    }
    if (isToolbarEnabled()) {
      setActionBar(toolbar);
      // The Up arrow shows only when a parent screen can be reached.
      getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    } else {
      toolbar.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    View toolbar = findViewById(R.id.toolbar);
    onToolbarSwatchReady(toolbar != null && toolbar.getVisibility() == View.VISIBLE
        ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1, -1);
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  /** Sets the action bar's title. */
  public void setToolbarTitle(int resId) {
    if (getActionBar() != null) {
      getActionBar().setTitle(resId);
    }
  }

  /** The screen's menu is shown when it has a visible item, or always with showWhenEmpty. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
    return showWhenEmpty || menu.hasVisibleItems();
  }

  /** Called once the screen is up; screens put their ads in place here. */
  public void onDelayedAdLoad() {}

  /** Lays out the screen; called from onCreate. */
  protected abstract void setContentView();

  /**
   * Called after the screen's onCreate with the toolbar's colour, or -1 without a toolbar, and the
   * colour for the controls, -1 for the one the toolbar theme gives.
   */
  protected abstract void onToolbarSwatchReady(int swatch, int titleColor);

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isToolbarEnabled();
}
