/*
 * Robolectric tests of AppInfo and CacheStorage around a held activity. They cover the signing
 * certificate, installer and expiry notice, the cache directory tree and its file helpers, how the
 * package dir is named, and posting callbacks to the main thread. Before each test, holdActivity
 * holds a new activity in non-standalone mode and fixes root as the .GalveraCache dir on external
 * storage. The expected paths are built from root.
 */
package com.galvera.Galvera.storage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.Signature;
import android.os.*;
import android.util.Base64;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.core.ActivityHolder;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  /** A keytool cert for "CN=Android Debug, O=Android, C=US". */
  private static final String DEBUG_CERT = "MIIBRjCB+aADAgECAgg3INmug0yRYzAFBgMrZXAwNzELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0FuZHJvaWQxFjAUBgNVBAMTDUFuZHJvaWQgRGVidWcwIBcNMjYxMjEyMjA1NzI0WhgPMjEyNjExMTgyMDU3MjRaMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCowBQYDK2VwAyEA+4Wiv9wtmAXebXb7O5DRrAScvfseQdAhn2wM/kcCcImjITAfMB0GA1UdDgQWBBQq63aLW6+dOQyOLaThqfpCrGAjljAFBgMrZXADQQCNT17d6bOkRwi3XselXL4PcjeHEoc3hqfUiBPn3sbviEtlDIrzjN8i8mhZK1fI4XCaNp9DVjpXT0r/jU3LS5QM";
  private Activity activity;
  private String root;

  @Before
  public void holdActivity() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityHolder.setActivity(activity);
    ActivityHolder.setStandalone(false);
    root = Environment.getExternalStorageDirectory() + "/.GalveraCache";
  }

  private void signWith(String cert) {
    // Replaces the package's signatures in the shadow package manager with the single certificate
    // decoded from base64, so AppInfo reads it as the app's signing certificate.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
        new Signature[] { new Signature(Base64.decode(cert, 0)) };
  }

  /** G3: a debug-signed build is past its 2015 expiry and says so. */
  @Test
  public void debugSignedBuildHasExpired() {
    signWith(DEBUG_CERT);
    // The installer is set through the package manager and read back through AppInfo.
    activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
    assertEquals("com.android.vending", AppInfo.getInstallerPackage(activity));
    assertEquals("LWOExTjQSVYulujr92nihC3+IGY=", AppInfo.getSignatureDigest(activity));
    assertFalse(AppInfo.isReleaseSigned(activity));
    assertTrue(AppInfo.isExpired());
    AppInfo.scheduleExpiryNotice();
    // The notice is posted, so the dialog only appears once the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("This build has expired.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }

  @Test
  public void noticeNeedsAnActivity() {
    ActivityHolder.setActivity(null);
    AppInfo.scheduleExpiryNotice();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /** G4, ending on a missing file. */
  @Test
  public void dirsAndFiles() throws IOException {
    assertEquals(root + "/images", CacheStorage.getImagesDir());
    for (String dir : new String[] { root + "/images", CacheStorage.getPrefetchDir(), CacheStorage.getAnalyticsDir(), CacheStorage.getSessionsDir() }) {
      // Each of the four dirs should hold a .nomedia file once its path has been asked for.
      assertTrue(dir, new File(dir, ".nomedia").isFile());
    }
    String a = root + "/images/a.txt";
    String b = root + "/images/b.txt";
    assertTrue(CacheStorage.writeFile(a, "one\ntwo"));
    // With false, readFile joins lines with nothing between them; with true, each line ends in a
    // newline, so the text reads back as "onetwo" or "one\ntwo\n".
    assertEquals("onetwo", CacheStorage.readFile(a, false));
    assertEquals("one\ntwo\n", CacheStorage.readFile(a, true));
    // 7 bytes: three letters, the newline, three letters.
    assertEquals(7, CacheStorage.fileSize(a));
    assertArrayEquals("one\ntwo".getBytes(), CacheStorage.readBytes(a));
    assertTrue(CacheStorage.moveFile(a, b));
    assertFalse(CacheStorage.fileExists(a));
    CacheStorage.writeFile(a, "");
    // With b already present, the move is expected to throw.
    assertThrows(IOException.class, () -> CacheStorage.moveFile(a, b));
    CacheStorage.deleteFile(b);
    // For a deleted file the helpers report absence without throwing: null text, an empty byte
    // array, size -1 and a last-modified time of 0.
    assertNull(CacheStorage.readFile(b, true));
    assertEquals(0, CacheStorage.readBytes(b).length);
    assertEquals(-1, CacheStorage.fileSize(b));
    assertEquals(0, CacheStorage.getLastModifiedDate(b).getTime());
    // deleteDirectory removes root with everything written under it.
    CacheStorage.deleteDirectory(root);
    assertFalse(new File(root).exists());
  }

  /** An activity whose app sees no external storage, as when it is unmounted. */
  public static class NoExternalStorage extends Activity {
    @Override
    public android.content.Context getApplicationContext() {
      // Wrapping the application context changes only getExternalCacheDir, which returns null as
      // it would with storage unmounted.
      return new android.content.ContextWrapper(super.getApplicationContext()) {
        @Override
        public File getExternalCacheDir() {
          return null;
        }
      };
    }
  }

  @Test
  public void sessionsDirWithoutExternalStorage() {
    ActivityHolder.setActivity(Robolectric.buildActivity(NoExternalStorage.class).setup().get());
    try {
      assertTrue(CacheStorage.getSessionsDir().endsWith("/sessions"));
    } finally {
      CacheStorage.deleteDirectory("null"); // the rootless dir lands in the working dir
    }
  }

  /** Package dir from the activity, else the bridge; standalone mode uses a fixed one. */
  @Test
  public void cacheDirNaming() {
    assertEquals(root + "/" + activity.getPackageName(), cacheDir());
    ActivityHolder.setActivity(null);
    // With no activity held, the package name comes from the native bridge's package_name string.
    GalveraNativeBridge.setString("package_name", "com.example.engine");
    assertEquals(root + "/com.example.engine", cacheDir());
    ActivityHolder.setStandalone(true);
    assertEquals(root + "/com.galvera.everyplayapp", cacheDir());
  }

  private static String cacheDir() {
    ReflectionHelpers.setStaticField(CacheStorage.class, "cacheDirPath", null); // else kept from the first call
    return CacheStorage.getCacheDir();
  }

  @Test
  public void postCallbackRunsOnTheMainThread() {
    String[] got = new String[1];
    // The callback records the URL and whether it ran on the main looper.
    CacheStorage.postCallback("u", url -> got[0] = url + (Looper.myLooper() == Looper.getMainLooper()));
    // Still null before idling, so postCallback posts to the main thread rather than calling back
    // at once.
    assertNull(got[0]);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("utrue", got[0]);
  }
}
