/*
 * Static, path-string based file helpers that locate and create the cache, prefetch, analytics and
 * sessions directories and read, write, move and delete files in them. Every directory getter
 * returns through ensureCacheDir, so each call recreates the directory and its .nomedia marker if
 * they were removed; only getCacheDir also memoizes its result. Failures are mostly swallowed and
 * show up as null, false, -1 or an empty array rather than as exceptions.
 */
package com.galvera.Galvera.storage;

import android.app.Activity;
import android.os.Environment;

import com.galvera.Galvera.communication.Galvera;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.core.ActivityHolder;
import com.galvera.Galvera.core.MainThread;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * File helpers for the cache. A shared external root ".GalveraCache" holds "images" and one
 * directory per package. Prefetch and analytics live under the app's internal files dir.
 */
public final class CacheStorage {
  /**
   * Filled on the first getCacheDir call and never cleared afterwards, so a later change of
   * activity or package does not move the cache.
   */
  private static String cacheDirPath = null;
  private static String appDirName = "galvera";

  public static File toFile(String path) {
    return new File(path);
  }

  public static String getExternalCacheRoot() {
    return ensureCacheDir(Environment.getExternalStorageDirectory().toString() + "/.GalveraCache");
  }

  /**
   * Returns null when the file is missing, unreadable or a read fails. readLine strips line ends,
   * so "a\r\nb" reads as "ab", or as "a\nb\n" when addNewLines is set.
   */
  public static String readFile(String filePath, boolean addNewLines) {
    File file = toFile(filePath);
    String result = null;

    StringBuilder contents = new StringBuilder();

    BufferedReader input = null;

    if (file.exists() && file.canRead()) {
      try {
        input = new BufferedReader(new FileReader(file));
        String line = null;
        while ((line = input.readLine()) != null) {
          contents.append(line);
          if (addNewLines) {
            contents.append('\n');
          }
        }
      } catch (Exception ex) {
        return result;
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException ex) {
          }
        }
      }
      result = contents.toString();
    }
    return result;
  }

  private static void deleteQuietly(File file) {
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Depth-first: children are removed before their parent because File.delete fails on a non-empty
   * directory; a plain file is simply deleted by the last line.
   */
  public static void deleteRecursively(File file) {
    if (file.exists() && file.isDirectory()) {
      for (File f : file.listFiles()) {
        if (f.isDirectory()) {
          deleteRecursively(f);
        } else {
          deleteQuietly(f);
        }
      }
    }
    file.delete();
  }

  /**
   * Returns false both when the directory already exists and when mkdirs fails, so false is not by
   * itself an error.
   */
  public static boolean createDirectory(String dirPath) {
    File dir = toFile(dirPath);
    if (!dir.exists()) {
      return dir.mkdirs();
    } else {
      return false;
    }
  }

  /**
   * Overwrites any existing file, encoding the string with the platform default charset; an empty
   * string creates an empty file, which ensureCacheDir relies on for .nomedia.
   */
  public static boolean writeFile(String filePath, String contents) {
    File file = toFile(filePath);
    boolean result;

    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(contents.getBytes());
      fos.flush();
      result = true;
    } catch (Exception e) {
      result = false;
    }
    return result;
  }

  /**
   * Computed once and cached in cacheDirPath. The package comes from the activity, else from the
   * native bridge's "package_name". Standalone mode or an empty name falls back to a fixed one.
   * Example: root "/sdcard/.GalveraCache" + "/com.example.game".
   */
  public static String getCacheDir() {
    if (cacheDirPath == null) {
      Activity activity = null;
      String packageName = "";
      if (ActivityHolder.getActivity() != null) {
        activity = Galvera.getActivity();
        packageName = activity.getComponentName().getPackageName();
        packageName = "/" + packageName;
      } else {
        packageName = GalveraNativeBridge.getString("package_name", "");
        if (packageName.length() > 0) {
          packageName = "/" + packageName;
        }
      }

      // Standalone mode replaces even a non-empty package name.
      if (ActivityHolder.isStandalone() || packageName == null || packageName.length() == 0) {
        packageName = "/com.galvera.everyplayapp";
      }

      cacheDirPath = getExternalCacheRoot() + packageName;
      ensureCacheDir(cacheDirPath);
    }
    return ensureCacheDir(cacheDirPath);
  }

  /**
   * The callback runs later through the handler from MainThread, not within this call.
   */
  public static void postCallback(String url, ResultCallback callback) {
    MainThread.handler().post(new PostCallbackTask(url, callback));
  }

  /**
   * Refuses to overwrite an existing target by throwing; otherwise returns the result of renameTo,
   * which is false, for example, when source and target lie on different file systems.
   */
  public static boolean moveFile(String srcPath, String destPath) throws IOException {
    File srcFile = new File(srcPath);
    File destFile = new File(destPath);
    if (destFile.exists()) {
      throw new IOException("file exists");
    }
    return srcFile.renameTo(destFile);
  }

  public static boolean fileExists(String filePath) {
    File file = toFile(filePath);
    return file.exists();
  }

  public static String getSessionsDir() {
    StringBuilder path = new StringBuilder();
    Activity activity = Galvera.getActivity();
    String sessionsRoot = null;
    if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getExternalCacheDir() != null) {
      sessionsRoot = activity.getApplicationContext().getExternalCacheDir().getPath();
    }
    path.append(sessionsRoot);
    path.append("/sessions");
    return ensureCacheDir(path.toString());
  }

  /**
   * bos is created before the file is opened, so a missing file or a read error still returns the
   * bytes read so far, an empty array when the file is missing; closing a ByteArrayOutputStream
   * does not stop toByteArray from working.
   */
  public static byte[] readBytes(String filePath) {
    File file = toFile(filePath);
    ByteArrayOutputStream bos = null;
    InputStream in = null;

    try {
      byte[] buf = new byte[4096];
      bos = new ByteArrayOutputStream();
      in = new FileInputStream(file);
      int n;
      while ((n = in.read(buf)) != -1) {
        bos.write(buf, 0, n);
      }
    } catch (FileNotFoundException e) {

    } catch (IOException e) {

    } finally {
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException ignore) {
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {
        }
      }
    }
    return bos.toByteArray();
  }

  public static String getImagesDir() {
    return ensureCacheDir(getExternalCacheRoot() + "/images");
  }

  public static String getPrefetchDir() {
    return ensureCacheDir(getFilesRoot() + "/" + appDirName + "/prefetch");
  }

  public static void deleteFile(String filePath) {
    File file = toFile(filePath);
    deleteQuietly(file);
  }

  public static String getAnalyticsDir() {
    return ensureCacheDir(getFilesRoot() + "/" + appDirName + "/analytics");
  }

  public static void deleteDirectory(String dirName) {
    File dir = toFile(dirName);
    deleteRecursively(dir);
  }

  /**
   * -1 marks a missing file so callers can tell it from an empty one; ImageDownloadTask only
   * reuses a cached image whose size is above 0.
   */
  public static long fileSize(String filePath) {
    long fileSize;
    File file = toFile(filePath);
    if (file.exists()) {
      fileSize = file.length();
    } else {
      fileSize = -1;
    }
    return fileSize;
  }

  private static String getFilesRoot() {
    Activity activity = Galvera.getActivity();
    File filesDir = null;
    if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getFilesDir() != null) {
      filesDir = activity.getApplicationContext().getFilesDir();
    }
    return filesDir == null ? null : filesDir.getPath();
  }

  /**
   * File.lastModified returns 0 for a missing file, so this never returns null and gives the epoch
   * instead.
   */
  public static Date getLastModifiedDate(String filePath) {
    File file = new File(filePath);
    return new Date(file.lastModified());
  }

  /**
   * Returns the path unchanged whether or not creating the directory or its marker succeeded.
   */
  private static String ensureCacheDir(String path) {
    createDirectory(path);
    // Create .nomedia file into cache dir to hide files in the directory from Media Scanner
    if (!toFile(path + "/.nomedia").exists()) {
      writeFile(path + "/.nomedia", "");
    }
    return path;
  }

  /**
   * Returns null instead of throwing when the file cannot be opened, so callers must check it; an
   * existing file is truncated.
   */
  public static FileOutputStream openOutputStream(String filePath) {
    FileOutputStream os = null;
    File file = new File(filePath);

    try {
      os = new FileOutputStream(file);
    } catch (Exception e) {
    }
    return os;
  }
}
