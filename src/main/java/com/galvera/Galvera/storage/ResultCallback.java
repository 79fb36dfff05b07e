package com.galvera.Galvera.storage;

/**
 * Told the url once CacheStorage.postCallback runs on the main thread.
 */
public interface ResultCallback {
  /**
   * Receives the url that PostCallbackTask was built with.
   */
  void onResult(String url);
}
