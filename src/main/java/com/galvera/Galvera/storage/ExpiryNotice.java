package com.galvera.Galvera.storage;

import android.app.Activity;
import android.app.AlertDialog;

import com.galvera.Galvera.core.ActivityHolder;

/**
 * Tells the user that the build has expired, on the held activity. Does nothing without one.
 */
final class ExpiryNotice implements Runnable {
  /**
   * A Runnable, so it can be posted to the main thread, where Android requires dialogs to be
   * shown.
   */
  @Override
  public final void run() {
    Activity activity = ActivityHolder.getActivity();
    if (activity != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage("This build has expired.");
      builder.create().show();
    }
  }
}
