package com.minemex.camillacabello.shawnmendes.senorita.markronson.finduagain.song.letra.mp3.music.trend;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: it holds the service weakly, so a client that keeps the
 * binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
