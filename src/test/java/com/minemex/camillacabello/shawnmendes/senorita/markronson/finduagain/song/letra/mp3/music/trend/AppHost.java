package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.MediaHost;

/**
 * The host's part when the app runs in Robolectric: what Android itself does on a device. It
 * starts the stub media host the track lists point at, registers media info so that
 * {@code MediaPlayer} can play, binds the app's bound services and hands each started-service
 * intent to a running instance of its service.
 */
final class AppHost {
  /** The length every data source plays for, in ms. */
  static final int TRACK_MILLIS = 5000;

  private static MediaHost mediaHost;
  private static final Map<Class<?>, ServiceController<? extends Service>> services =
      new HashMap<Class<?>, ServiceController<? extends Service>>();
  private static int startId;

  private AppHost() {}

  /** Starts the media host (once per JVM), registers media info and the bound services. */
  static void start() throws Exception {
    // Other builds on this machine may hold the port for a while: wait for it.
    for (long end = System.currentTimeMillis() + 120000; mediaHost == null; ) {
      try {
        mediaHost = MediaHost.start(Integer.getInteger("mediahost.port", MediaHost.DEFAULT_PORT));
      } catch (java.net.BindException e) {
        if (System.currentTimeMillis() > end) {
          throw e;
        }
        Thread.sleep(500);
      }
    }
    // A device's storage is mounted; Robolectric's starts out removed.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(
        dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 50));
    services.clear();
    bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    // The last one registered is also what a bind with any other intent gets.
    bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
  }

  /**
   * Robolectric answers every bindService with one default binder, so each service is also
   * registered for the intents that name it: bare, or with one of the actions it is bound with.
   */
  private static void bindable(Class<? extends Service> cls, String... actions) {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<? extends Service> controller = controller(cls);
    IBinder binder = controller.get().onBind(new Intent(app, cls));
    ComponentName name = new ComponentName(app, cls);
    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), name, binder);
    for (String action : actions) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          new Intent(action, null, app, cls), name, binder);
    }
  }

  /** Ends every service the host runs, so that no receiver of theirs outlives the test. */
  static void stop() {
    for (ServiceController<? extends Service> controller : services.values()) {
      controller.destroy();
    }
    services.clear();
  }

  /** The running instance of a service, created on first use. */
  @SuppressWarnings("unchecked")
  static <T extends Service> T service(Class<T> cls) {
    return (T) controller(cls).get();
  }

  private static ServiceController<? extends Service> controller(Class<? extends Service> cls) {
    ServiceController<? extends Service> controller = services.get(cls);
    if (controller == null) {
      controller = Robolectric.buildService(cls).create();
      services.put(cls, controller);
    }
    return controller;
  }

  /** Hands every intent passed to startService so far to its service. */
  @SuppressWarnings("unchecked")
  static void deliverStartedServices() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent() == null) {
        continue;
      }
      Class<? extends Service> cls =
          (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      // Robolectric lists bind intents among started ones too; a bare bind of a bound service is
      // no start (other services, such as the downloader, are started with bare intents).
      if (intent.getAction() == null && (cls == AudioService.class || cls == AudioCacheService.class)) {
        continue;
      }
      controller(cls).get().onStartCommand(intent, 0, ++startId);
    }
  }

  /** One turn of the host: started services get their intents, then the main thread runs. */
  static void turn() throws Exception {
    deliverStartedServices();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the host until the condition holds or the time (real ms) runs out. */
  static boolean runUntil(Condition condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      turn();
      if (condition.holds()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(20);
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }
}
