package com.galvera.Galvera.download;

import android.graphics.Bitmap;

/**
 * Hears about each image that loaded.
 */
public interface ImageLoadListener {
  /**
   * Gets the url the image was loaded from together with its bitmap.
   */
  void onImageLoaded(String url, Bitmap bitmap);
}
