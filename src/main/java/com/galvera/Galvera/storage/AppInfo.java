/*
 * Reads facts about the running app from the package manager: its package name, the package that
 * installed it, a digest of its signing certificate and whether it is signed with the Android
 * debug certificate. isExpired builds on isReleaseSigned, so only debug-signed builds are compared
 * with EXPIRY_DATE. scheduleExpiryNotice posts an ExpiryNotice to the main thread. Lookup failures
 * are logged or swallowed and surface as null or as a default value.
 */
package com.galvera.Galvera.storage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import com.galvera.Galvera.core.ActivityHolder;
import com.galvera.Galvera.util.DebugLog;

public final class AppInfo {
  /**
   * Subject name the Android SDK puts on its automatically generated debug certificate; a match
   * marks the build as not release-signed.
   */
  private static final X500Principal DEBUG_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");
  /**
   * GregorianCalendar months are zero-based, so 0 is January, and the moment is taken in the
   * device's default time zone.
   */
  public static final GregorianCalendar EXPIRY_DATE = new GregorianCalendar(2015, 0, 31, 16, 0);

  public static String getInstallerPackage(Context context) {
    final String myPackageName = AppInfo.getPackageName(context);
    String installerPackage = null;
    try {
      installerPackage = context.getApplicationContext().getPackageManager().getInstallerPackageName(myPackageName);
    } catch (Exception e) {
    }
    return installerPackage;
  }

  public static boolean isExpired() {
    if (!isReleaseSigned(ActivityHolder.getActivity())) {
      GregorianCalendar now = new GregorianCalendar();
      if (now.after(EXPIRY_DATE)) {
        String errorStr = "Build has expired";
        DebugLog.logError(errorStr);
        return true;
      }
    }
    return false;
  }

  /**
   * The digest is SHA over each certificate's encoded bytes, Base64 without line breaks, so a
   * 20-byte digest becomes 28 characters; with several signers the loop keeps only the last one's
   * digest.
   */
  public static String getSignatureDigest(Context context) {
    String sigDigest = null;
    try {
      PackageInfo info;
      String packageName = context.getApplicationContext().getPackageName();
      info = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      for (android.content.pm.Signature signature : info.signatures) {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature.toByteArray());
        sigDigest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
      }
    } catch (PackageManager.NameNotFoundException e) {
      DebugLog.logError(e.getMessage());
    } catch (NoSuchAlgorithmException e) {
      DebugLog.logError(e.getMessage());
    }

    return sigDigest;
  }

  public static void scheduleExpiryNotice() {
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new ExpiryNotice());
  }

  public static String getPackageName(Context context) {
    String packageName = null;
    try {
      packageName = context.getApplicationContext().getPackageName();
    } catch (Exception e) {
    }
    return packageName;
  }

  /**
   * Starts at true, so a failed package lookup or certificate parse reports the app as
   * release-signed; the loop stops at the first debug certificate.
   */
  public static boolean isReleaseSigned(Context context) {
    boolean releaseSigned = true;
    try {
      String packageName = context.getApplicationContext().getPackageName();
      PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      for (android.content.pm.Signature signature : packageInfo.signatures) {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
        X500Principal principal = cert.getSubjectX500Principal();
        if (principal.equals(DEBUG_PRINCIPAL)) {
          releaseSigned = false;
        }
        if (!releaseSigned)
          break;
      }
    } catch (PackageManager.NameNotFoundException e) {
      DebugLog.logError("Error resolving signature");
    } catch (CertificateException e) {
      DebugLog.logError("Error resolving signature");
    }
    return releaseSigned;
  }
}
