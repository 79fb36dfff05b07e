/*
 * Hands callers in the communication package the activity that ActivityHolder holds, or null when
 * none is set.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;

import com.galvera.Galvera.core.ActivityHolder;

public final class Galvera {
  /**
   * The activity held by ActivityHolder.
   */
  public static Activity getActivity() {
    return ActivityHolder.getActivity();
  }
}
