/*
 * Runnable that passes its stored url to its ResultCallback each time it runs; both are fixed at
 * construction.
 */
package com.galvera.Galvera.storage;

/**
 * Hands the url to the callback.
 */
final class PostCallbackTask implements Runnable {
  private final String url;
  private final ResultCallback callback;

  PostCallbackTask(String url, ResultCallback callback) {
    this.url = url;
    this.callback = callback;
  }

  @Override
  public final void run() {
    callback.onResult(url);
  }
}
