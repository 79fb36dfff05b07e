/*
 * Loads one image as a Bitmap on a background thread, reusing a copy in the shared images
 * directory unless the server reports a newer one. doInBackground takes a URL and an optional
 * cache path. If a cached file named after that path exists, it sends a HEAD request and compares
 * the reply with the local modification time. Otherwise it calls downloadFile, which buffers the
 * whole body in memory, decodes it and writes the same bytes into the images directory. The
 * Boolean result decides in onPostExecute whether the listener is told.
 */
package com.galvera.Galvera.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import com.galvera.Galvera.util.DebugLog;
import com.galvera.Galvera.storage.CacheStorage;

final class ImageDownloadTask extends AsyncTask {
  private String url = null;
  private String cachePath = null;
  private Bitmap bitmap = null;
  private ImageLoadListener listener = null;
  private HttpURLConnection connection = null;
  private boolean cancelled = false;
  
  public ImageDownloadTask(ImageLoadListener listener) {
    this.listener = listener;
  }

  /**
   * Returns a HEAD connection that is configured but not yet sent; the request goes out when
   * isNotModified or fetchLastModified first reads the response. Any exception, such as a
   * malformed URL, yields null. setFollowRedirects and Authenticator.setDefault both change
   * process-wide state that every later HttpURLConnection sees.
   */
  private HttpURLConnection openHeadConnection(String urlStr) {
    HttpURLConnection headCon = null;
    try {
      HttpURLConnection.setFollowRedirects(true);
      if (CredentialStore.getCredentials(urlStr) != null) {
        ArrayList cred = CredentialStore.getCredentials(urlStr);
        Authenticator.setDefault(new DownloadAuthenticator(this, cred));
      }
      URL url = new URL(urlStr);
      headCon = (HttpURLConnection) url.openConnection();
      headCon.setRequestMethod("HEAD");
    } catch (Exception ex) {
    }
    return headCon;
  }

  /**
   * Returns false for a malformed URL, when no connection object was created, or when reading,
   * decoding or storing throws; otherwise true, even if BitmapFactory could not decode the bytes
   * and bitmap stays null.
   */
  private boolean downloadFile(String urlStr, String filePath) {
    boolean result = true;
    URL url = null;

    try {
      url = new URL(urlStr);

    } catch (Exception ex) {
      DebugLog.log("Problems with url: " + ex.getMessage());
      result = false;
      onCancelled();
      return result;
    }

    try {
      if (CredentialStore.getCredentials(urlStr) != null) {
        ArrayList cred = CredentialStore.getCredentials(urlStr);
        Authenticator.setDefault(new DownloadAuthenticator(this, cred));
      }
      connection = (HttpURLConnection) url.openConnection();
      connection.setUseCaches(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.connect();
    } catch (Exception ex) {
      DebugLog.log("Problems opening connection: " + ex.getMessage());
    }

    InputStream in = null;

    if (connection != null) {
      try {
        in = new BufferedInputStream(url.openStream());
      } catch (Exception ex) {
        DebugLog.log("Problems opening stream: " + ex.getMessage());
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();

      onCancelled();

      byte[] buffer = new byte[1024];
      int count;
      try {
        while ((count = in.read(buffer)) != -1) {
          publishProgress();
          out.write(buffer, 0, count);
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());
        bitmap = BitmapFactory.decodeStream(bis);

        // Only the file name of filePath is kept, so a path like /data/x/abc.png is stored as
        // images/abc.png, the same name doInBackground looks for before downloading.
        if (filePath != null) {
          File file = new File(filePath);
          try (OutputStream os = CacheStorage.openOutputStream(CacheStorage.getImagesDir() + "/" + file.getName())) {
            // null when the images dir can't be written: the image is still given, just not stored
            if (os != null) {
              os.write(out.toByteArray());
              os.flush();
            }
          }
        }
      } catch (Exception ex) {
        DebugLog.log("Problems downloading file: " + ex.getMessage());
        try {
          if (in != null) {
            in.close();
          }
        } catch (Exception e) {
        }
        return false;
      }
      try {
        out.flush();
        out.close();
        in.close();
      } catch (Exception e) {
      }
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Reading the response code sends the request if it has not gone out yet; a null connection or
   * any network failure is caught and reported as false.
   */
  private static boolean isNotModified(HttpURLConnection con) {
    boolean serverNotModified = false;
    int responseCode = 0;
    try {
      responseCode = con.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
        serverNotModified = true;
      }
    } catch (Exception ex) {
    }
    return serverNotModified;
  }

  /**
   * getLastModified gives 0 when the header is missing, and a null connection leaves last at -1;
   * both become null, which doInBackground takes as leave to keep the cached file.
   */
  private static Date fetchLastModified(HttpURLConnection con) {
    Date lastModified = null;
    long last = -1;
    try {
      last = con.getLastModified();
    } catch (Exception ex) {
    }
    if (last > 0)
      lastModified = new Date(last);

    return lastModified;
  }

  @Override
  protected final Object doInBackground(Object[] params) {
    String[] args = (String[]) params;

    if (args != null) {
      if (args.length > 0) {
        url = args[0];
      }
      if (args.length > 1) {
        cachePath = args[1];
      }
    }

    boolean exists = cachePath != null && CacheStorage.fileExists(CacheStorage.getImagesDir() + "/" + new File(cachePath).getName());

    if (exists) {
      // tests if there is updated version of the file available on server
      // if the Last-Modified header -field isn't found we just accept the file we have been got
      HttpURLConnection headCon = openHeadConnection(url);
      Date lastModified = fetchLastModified(headCon);
      boolean remoteNotModified = isNotModified(headCon);
      Date localFileModified = CacheStorage.getLastModifiedDate(CacheStorage.getImagesDir() + "/" + new File(cachePath).getName());
      long size = CacheStorage.fileSize(CacheStorage.getImagesDir() + "/" + new File(cachePath).getName());

      // Uses the cached file when it is non-empty and the response was 304, or the server date is
      // absent or not newer than the local one.
      if (size > 0 && localFileModified != null && (remoteNotModified || lastModified == null || !localFileModified.before(lastModified))) {
        // Example: the local file changed at 10:00 and the server answers 200 with Last-Modified
        // 09:00, so localFileModified is not before lastModified and the cached copy is decoded;
        // had the server said 11:00, control would fall through to a full download.
        bitmap = BitmapFactory.decodeFile(CacheStorage.getImagesDir() + "/" + new File(cachePath).getName());
        return true;
      }
    }

    return downloadFile(url, cachePath);
  }

  @Override
  protected final void onCancelled() {
    cancelled = true;
  }

  @Override
  protected final void onPostExecute(Object result) {
    // The result is unboxed, so the listener is called only on true, and it may still receive a
    // null bitmap when decoding failed.
    if ((Boolean) result && listener != null) {
      listener.onImageLoaded(url, bitmap);
    }

    // Clearing these fields drops the listener and connection references once the result has been
    // delivered.
    url = null;
    listener = null;
    connection = null;
  }
}
