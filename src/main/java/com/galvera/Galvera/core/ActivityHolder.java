package com.galvera.Galvera.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the host activity that the app hands in, and whether it runs in standalone mode.
 */
public final class ActivityHolder {
  /**
   * Static: one activity serves the whole process and stays held until replaced.
   */
  private static Activity activity = null;
  private static boolean standalone = false;

  public static void setActivity(Activity activity) {
    ActivityHolder.activity = activity;
  }

  public static Activity getActivity() {
    return activity;
  }

  /**
   * The held activity as a Context, null when none is held.
   */
  public static Context getContext() {
    // The same object as getActivity, typed as Context.
    return activity;
  }

  public static void setStandalone(boolean standalone) {
    ActivityHolder.standalone = standalone;
  }

  public static boolean isStandalone() {
    return standalone;
  }
}
