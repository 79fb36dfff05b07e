/*
 * Writes debug and error messages to the Android log under the one shared tag, Galvera.
 */
package com.galvera.Galvera.util;

import android.util.Log;

public final class DebugLog {
  private static final String TAG = "Galvera";

  public static void log(String message) {
    Log.d(TAG, message);
  }

  public static void logError(String message) {
    Log.e(TAG, message);
  }
}
