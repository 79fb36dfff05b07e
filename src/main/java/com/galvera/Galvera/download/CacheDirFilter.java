/*
 * Accepts only directories whose name is neither "images" nor "prefetch" and does not match an
 * installed package according to DeviceInfo.isPackageInstalled; plain files and every other entry
 * are rejected.
 */
package com.galvera.Galvera.download;

import java.io.File;
import java.io.FileFilter;

import com.galvera.Galvera.device.DeviceInfo;

final class CacheDirFilter implements FileFilter {
  final DownloadCache owner;

  CacheDirFilter(DownloadCache cache) {
    this.owner = cache;
  }

  @Override
  public final boolean accept(File file) {
    boolean result = false;
    if (file.isDirectory() && !file.getName().equals("images") && !file.getName().equals("prefetch")) {
      // XXX: if the original package is still installed don't touch it :)
     if (!DeviceInfo.isPackageInstalled(file.getName())) {
       result = true;
     }
    }
    return result;
  }
}
