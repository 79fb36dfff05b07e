/*
 * Runs DownloadCache against a local HttpServer that serves a small PNG. The tests check that an
 * image is downloaded, stored under the images cache dir and then served from it, and that it is
 * still delivered when the cache can't be written. They also check that bad URLs and missing
 * credentials deliver nothing, and that cleanUp removes only stale package dirs. Delivered bitmaps
 * land in loaded, keyed by URL, and the server counts GET requests in gets.
 */
package com.galvera.Galvera.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.*;
import com.galvera.Galvera.core.ActivityHolder;
import com.galvera.Galvera.storage.CacheStorage;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
  private final HashMap<String, Bitmap> loaded = new HashMap<>();
  /**
   * Volatile because the server's handler thread increments it while the test thread reads it.
   */
  private volatile int gets;
  private HttpServer server;
  private String base;
  private byte[] png;

  /** Serves a 3x2 PNG; paths under /locked/ want basic auth user:pw. */
  @Before
  public void startServer() throws Exception {
    ActivityHolder.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    png = out.toByteArray();
    // Port 0 lets the system pick a free port, which is read back from the bound address to build
    // base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      if (ex.getRequestURI().getPath().startsWith("/locked/") && !"Basic dXNlcjpwdw==".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        // A 401 carrying a WWW-Authenticate challenge is what makes HttpURLConnection consult the
        // default Authenticator.
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"g\"");
        ex.sendResponseHeaders(401, -1);
      } else if (ex.getRequestMethod().equals("HEAD")) {
        // A length of -1 sends no body; HEAD requests are answered but not counted in gets.
        ex.sendResponseHeaders(200, -1);
      } else {
        gets++;
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
      }
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
    Authenticator.setDefault(null); // the task sets it process-wide
  }

  /** Waits for the task on AsyncTask's serial executor, then runs onPostExecute. */
  private void load(String url, String cachePath) throws InterruptedException {
    new DownloadCache().loadImage(url, cachePath, (u, bitmap) -> loaded.put(u, bitmap));
    CountDownLatch done = new CountDownLatch(1);
    // The serial executor runs jobs in order, so this countdown runs only after the load's
    // background work.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    assertTrue(done.await(30, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** G5: downloads and stores the image, then reuses the stored copy. */
  @Test
  public void downloadsOnceThenUsesTheCache() throws Exception {
    String url = base + "/img/a.png";
    load(url, "/any/dir/a.png");
    // remove drops the entry so the next check reads the second load's bitmap; the PNG is 3 wide
    // and 2 high.
    assertEquals(3, loaded.remove(url).getWidth());
    assertArrayEquals(png, CacheStorage.readBytes(CacheStorage.getImagesDir() + "/a.png"));
    load(url, "/any/dir/a.png");
    assertEquals(2, loaded.get(url).getHeight());
    // A single GET across both loads shows the second image came from the cache.
    assertEquals(1, gets);
  }

  @Test
  public void imageIsGivenWhenTheCacheCannotBeWritten() throws Exception {
    String images = CacheStorage.getExternalCacheRoot() + "/images";
    CacheStorage.deleteDirectory(images);
    // A file in place of the images dir keeps the cache from being created there.
    CacheStorage.writeFile(images, "a file where the dir should be");
    String url = base + "/img/c.png";
    load(url, "c.png");
    assertEquals(3, loaded.get(url).getWidth());
  }

  @Test
  public void badUrlOrNoCredentialsLoadNothing() throws Exception {
    // A text that isn't a URL and a locked path without stored credentials both leave loaded
    // empty.
    load("not a url", null);
    String url = base + "/locked/b.png";
    load(url, null);
    assertTrue(loaded.isEmpty());
    CredentialStore.setCredentials(url, "user", "pw"); // now they are sent
    load(url, null);
    assertTrue(loaded.containsKey(url));
  }

  /** G6: only dirs of packages no longer installed go. */
  @Test
  public void cleanUpRemovesStalePackageDirs() {
    String root = CacheStorage.getExternalCacheRoot();
    String[] kept = { "images", "prefetch", ActivityHolder.getActivity().getPackageName(), "plain" };
    for (String dir : new String[] { "images", "prefetch", kept[2], "com.example.gone/sub" }) {
      new File(root, dir).mkdirs();
    }
    CacheStorage.writeFile(root + "/plain", "x");
    new DownloadCache().cleanUp();
    assertFalse(new File(root, "com.example.gone").exists());
    for (String name : kept) {
      assertTrue(name, new File(root, name).exists());
    }
  }
}
