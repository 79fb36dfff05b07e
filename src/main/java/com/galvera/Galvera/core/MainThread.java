package com.galvera.Galvera.core;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
  /**
   * A Handler on the main looper, for posting work to the UI thread.
   */
  public static Handler handler() {
    // A new Handler each call; its posts run on the main looper whatever thread calls this.
    return new Handler(Looper.getMainLooper());
  }
}
