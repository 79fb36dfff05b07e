package com.galvera.Galvera.download;

import java.io.File;

import com.galvera.Galvera.storage.CacheStorage;

/**
 * Way in to the download package: loads images through the images-dir cache and removes the
 * package dirs under the cache root that are no longer needed.
 */
public final class DownloadCache {
  /**
   * Loads url in the background. cachePath's file name is the key in the images dir; it may be
   * null to skip the cache check.
   */
  public void loadImage(String url, String cachePath, ImageLoadListener listener) {
    // The cast passes both strings as the varargs array, url first, then cachePath.
    new ImageDownloadTask(listener).execute((Object[]) new String[] { url, cachePath });
  }

  /**
   * Deletes each dir under the cache root that CacheDirFilter accepts.
   */
  public void cleanUp() {
    // Only entries the filter accepts are removed, each by its path.
    for (File dir : new File(CacheStorage.getExternalCacheRoot()).listFiles(new CacheDirFilter(this))) {
      CacheStorage.deleteDirectory(dir.getPath());
    }
  }
}
