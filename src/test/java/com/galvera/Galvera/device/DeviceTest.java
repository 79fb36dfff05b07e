/*
 * Robolectric tests of the device helpers: ids read through the activity held by ActivityHolder,
 * network, screen and package facts from DeviceInfo, and the warning dialog for the developer
 * option that finishes activities. Each test gets a fresh activity. holdActivity first clears
 * DeviceInfo's cached display values, because those static fields outlive a single test.
 */
package com.galvera.Galvera.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.galvera.Galvera.HashUtil;
import com.galvera.Galvera.core.ActivityHolder;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
  private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";
  private Activity activity;

  @Before
  public void holdActivity() {
    // cached from whichever activity came first
    ReflectionHelpers.setStaticField(DeviceInfo.class, "displayMetrics", null);
    ReflectionHelpers.setStaticField(DeviceInfo.class, "screenLayout", -1);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityHolder.setActivity(activity);
  }

  /**
   * Makes a connected network of the given type and subtype the active one, which DeviceInfo's
   * network checks then read.
   */
  private void network(int type, int subtype) {
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
  }

  /** G1. Found ids are cached, so the no-activity case goes first. */
  @Test
  public void idsComeFromTheHeldActivity() {
    activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N; // no world-readable files from here on
    // With no activity held, each id reads "unknown".
    ActivityHolder.setActivity(null);
    assertEquals("unknown", DeviceIds.getAndroidId());
    assertEquals("unknown", DeviceIds.getOdinId());
    assertEquals("unknown", DeviceIds.getOpenUdid());
    // The Android id and the telephony device id are both set to "abc", so their hashes and the
    // ODIN id are all expected to equal SHA1_ABC.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
    // TelephonyManager's device id needs READ_PHONE_STATE.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("abc");
    ActivityHolder.setActivity(activity);
    assertEquals("abc", DeviceIds.getAndroidId());
    assertEquals(SHA1_ABC, DeviceIds.getOdinId());
    assertEquals(SHA1_ABC, DeviceIds.getAndroidIdHash());
    assertEquals(SHA1_ABC, DeviceIds.getTelephonyIdHash());
    assertTrue(DeviceIds.getSerialIdHash().matches("[0-9a-f]{40}"));
    // Either answer is accepted for the MAC address hash.
    assertTrue(DeviceIds.getMacAddressHash().matches("unknown|[0-9a-f]{40}"));
    String openUdid = DeviceIds.getOpenUdid();
    // OpenUDID keeps its raw value in the openudid_prefs preferences; the public id is that raw
    // value hashed with HashUtil.
    String stored = activity.getSharedPreferences("openudid_prefs", 0).getString("openudid", "");
    assertTrue(stored, stored.startsWith("WIFIMAC:"));
    assertEquals(HashUtil.hash(stored), openUdid);
  }

  /** G2 on a 4.6-inch phone, on wifi then on a slow mobile network. */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void phoneFacts() {
    network(ConnectivityManager.TYPE_WIFI, 0);
    assertEquals("wifi", DeviceInfo.getNetworkType());
    assertTrue(DeviceInfo.isFastNetwork());
    assertTrue(DeviceInfo.isWifiConnected());
    // A 360 by 640 dp screen has a diagonal of about 734.3 dp, and 734.3 / 160 dp per inch is 4.59
    // inches.
    assertEquals(4.59, DeviceInfo.getScreenDiagonal(), 0.01);
    assertTrue(DeviceInfo.isSmallScreen());
    assertFalse(DeviceInfo.isTablet());
    assertTrue(DeviceInfo.isPackageInstalled(activity.getPackageName()));
    assertFalse(DeviceInfo.isPackageInstalled("com.example.absent"));
    // The OS version and model strings expected here are the values Robolectric's emulated build
    // reports.
    assertEquals("35", DeviceInfo.getOsVersion());
    assertEquals("robolectric robolectric", DeviceInfo.getDeviceModel());
    assertFalse(DeviceInfo.isRooted());
    assertEquals(activity.getResources().getConfiguration().screenLayout, DeviceInfo.getScreenLayout());
    // EDGE, a 2G mobile type, should count as neither fast nor wifi.
    network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
    assertEquals("mobile", DeviceInfo.getNetworkType());
    assertFalse(DeviceInfo.isFastNetwork());
    assertFalse(DeviceInfo.isWifiConnected());
  }

  @Test
  @Config(qualifiers = "w960dp-h1280dp-mdpi")
  public void tenInchTablet() {
    // A 960 by 1280 dp screen has a 1600 dp diagonal, exactly 10 inches at 160 dp per inch.
    assertEquals(10.0, DeviceInfo.getScreenDiagonal(), 0.01);
    assertFalse(DeviceInfo.isSmallScreen());
    assertTrue(DeviceInfo.isTablet());
  }

  @Test
  public void noActivityHeld() {
    ActivityHolder.setActivity(null);
    assertEquals("none", DeviceInfo.getNetworkType());
    // Without an activity, even the app's own package is reported as not installed.
    assertFalse(DeviceInfo.isPackageInstalled(activity.getPackageName()));
  }

  @Test
  public void doNotKeepActivitiesWarns() {
    assertFalse(DeviceInfo.isDoNotKeepActivitiesEnabled());
    // Setting the Global key to 1 should both turn the check true and raise the warning dialog.
    Settings.Global.putInt(activity.getContentResolver(), "always_finish_activities", 1);
    assertTrue(DeviceInfo.isDoNotKeepActivitiesEnabled());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().contains("Do not keep activities"));
    dialog.dismiss();
    // Idling the main looper runs what the dismissal posted, after which DeviceInfo should no
    // longer hold the dialog.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(DeviceInfo.openDialog);
  }
}
