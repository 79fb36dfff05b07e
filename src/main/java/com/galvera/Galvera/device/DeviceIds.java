/*
 * Derives device identifiers from Android settings, telephony, a system property, network hardware
 * addresses and a generated ID kept in shared preferences. Several of them are passed through
 * HashUtil.hash and lowercased. Each public getter computes its value on first use and caches it
 * in a static field. Callers get the string "unknown" whenever no value is available. Most getters
 * read the context from ActivityHolder, so they only yield real values once a context is set
 * there. The MAC hash depends on DeviceInfo.findNetworkInterface, and the generated ID is shared
 * through OpenUdidStore.udid.
 */
package com.galvera.Galvera.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvera.Galvera.HashUtil;
import com.galvera.Galvera.core.ActivityHolder;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.UUID;

public final class DeviceIds {

	/**
	 * Lowercase hex SHA-1 of ANDROID_ID. It stays null after a failure, so the next call tries
	 * again.
	 */
	private static String odinId = null;
	private static String androidId = null;
	private static String androidIdHash = null;
	private static String telephonyIdHash = null;
	private static String serialIdHash = null;
	private static String macAddressHash = null;
	/**
	 * Hash of OpenUdidStore.udid, computed once a context exists and then kept for the process.
	 */
	private static String openUdid = null;

	public static String getOdinId() {

		if (odinId == null) {
			try {
				String android_id = Settings.Secure.getString(ActivityHolder.getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// SHA-1 gives 20 bytes, so the result is 40 hex characters.
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				// Passing the char count as the byte count works because ISO-8859-1 encodes each
				// char as one byte.
				md.update(android_id.getBytes("iso-8859-1"), 0, android_id.length());
				byte[] sha1hash = md.digest();
				StringBuilder sb = new StringBuilder();
				for (byte b : sha1hash) {
					int halfbyte = (b >>> 4) & 0x0F;
					int two_halfs = 0;
					// The loop body runs exactly twice, first for the high nibble and then for the
					// low one. For example, byte 0xA3 appends 'a' and then '3'. The & 0x0F also
					// strips the sign bits that >>> brings in for negative bytes.
					do {
						sb.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
						halfbyte = b & 0x0F;
					} while (two_halfs++ < 1);
				}
				odinId = sb.toString();
			} catch (Exception e) {
				// Any failure, including a null context, leaves the cache empty so a later call
				// can retry.
				odinId = null;
			}
		}

		return odinId != null ? odinId : "unknown";
	}

	@SuppressLint("DefaultLocale")
	private static String getMacAddress(NetworkInterface iface) {
		if (iface == null)
			return "unknown";
		String macAddress = null;
		byte[] addr = null;
		try {
			addr = (byte[]) NetworkInterface.class.getMethod("getHardwareAddress").invoke(iface);
		} catch (Exception e) {
		}

		if (addr != null) {
			StringBuilder buf = new StringBuilder();
			for (int idx = 0; idx < addr.length; idx++)
				buf.append(String.format("%02X:", addr[idx]));
			if (buf.length() > 0)
				buf.deleteCharAt(buf.length() - 1);
			macAddress = buf.toString();

			macAddress = HashUtil.hash(macAddress).toLowerCase();
		} else {
			return "unknown";
		}
		return macAddress;
	}

	/**
	 * Returns the raw ANDROID_ID, not hashed. Lookup is only tried once ActivityHolder has a
	 * context.
	 */
	public static String getAndroidId() {
		if (androidId == null && ActivityHolder.getContext() != null) {
			try {
				androidId = Settings.Secure.getString(ActivityHolder.getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				androidId = null;
			}
		}
		return androidId != null ? androidId : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getAndroidIdHash() {
		if (androidIdHash == null) {
			try {
				// getAndroidId never returns null. When the ID is unavailable, the string
				// "unknown" is hashed and that result is cached.
				androidIdHash = HashUtil.hash(getAndroidId());
				androidIdHash = androidIdHash.toLowerCase();
			} catch (Exception e) {
				androidIdHash = null;
			}
		}
		return androidIdHash != null ? androidIdHash : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getTelephonyIdHash() {
		if (telephonyIdHash == null) {
			try {
				// Any exception, such as a missing phone-state permission or a null context,
				// leaves the field null so a later call retries.
				telephonyIdHash = HashUtil.hash(
						((TelephonyManager) ActivityHolder.getContext().getSystemService(Context.TELEPHONY_SERVICE))
								.getDeviceId()).toLowerCase();
			} catch (Exception e) {
			}
		}
		return telephonyIdHash != null ? telephonyIdHash : "unknown";
	}

	@SuppressLint("DefaultLocale")
	public static String getSerialIdHash() {
		if (serialIdHash == null) {
			try {
				// SystemProperties is not public API, so it is reached through reflection to read
				// the "ro.serialno" property.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serialIdHash = (String) get.invoke(c, "ro.serialno");
				serialIdHash = HashUtil.hash(serialIdHash).toLowerCase();
			} catch (Exception e) {
			}
		}
		return serialIdHash != null ? serialIdHash : "unknown";
	}

	public static String getMacAddressHash() {
		if (macAddressHash == null) {
			// eth0 is preferred, then wlan0. getMacAddress returns "unknown" rather than null, so
			// even that result is cached and not retried.
			NetworkInterface iface = DeviceInfo.findNetworkInterface("eth0");
			if (iface == null) {
				iface = DeviceInfo.findNetworkInterface("wlan0");
			}
			macAddressHash = getMacAddress(iface);
		}
		return macAddressHash != null ? macAddressHash : "unknown";
	}

	/**
	 * OpenUDID implementation.
	 */

	@SuppressLint("DefaultLocale")
	public static String getOpenUdid() {

		// Resolves the identifier in this order: the in-memory OpenUdidStore.udid, then the saved
		// preference, and then a newly generated value. The generated value comes from the Wi-Fi
		// MAC, ANDROID_ID, device ID, Bluetooth MAC or a random UUID, in that order.
		if (openUdid == null && ActivityHolder.getContext() != null) {

			Context context = ActivityHolder.getContext();

			if (OpenUdidStore.udid == null) {
				// prefer the preferences of the shared OpenUDID package when it is installed
				try {
					// If the package is not installed, the exception is ignored and this app's own
					// context is used instead.
					context = context.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
				} catch (PackageManager.NameNotFoundException e) {
				}
				SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
				String storedUdid = prefs.getString("openudid", null);
				if (storedUdid == null) {
					Log.d("OpenUDID", "Generating openUDID");
					try {
						WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
								.getConnectionInfo();
						Log.d("OpenUDID", String.format("%s", wifiInfo.getMacAddress()));
						String macAddress = wifiInfo.getMacAddress();
						if (macAddress != null) {
							// The source prefix ("WIFIMAC:", "ANDROID:", "IMEI:", "BTMAC:")
							// records which fallback produced the value.
							OpenUdidStore.udid = "WIFIMAC:" + macAddress;
						}
					} catch (Exception e) {
					}
					if (OpenUdidStore.udid == null) {
						String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						if (id != null) {
							id = id.toLowerCase();
						}
						// ANDROID_ID is used only when it is longer than 14 characters and is not
						// the excluded constant.
						if (id != null && id.length() > 14 && !id.equals("9774d56d682e549c")) {
							OpenUdidStore.udid = "ANDROID:" + id;
						} else {
							try {
								String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
										.getDeviceId();
								// Device IDs starting with "000" are skipped. A too-short ID
								// throws inside the try and is ignored.
								if (deviceId != null && !deviceId.substring(0, 3).equals("000")) {
									OpenUdidStore.udid = "IMEI:" + deviceId;
								}
							} catch (Exception e) {
							}
							if (OpenUdidStore.udid == null) {
								try {
									String btAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
									if (btAddress != null) {
										OpenUdidStore.udid = "BTMAC:" + btAddress;
									}
								} catch (Exception e) {
								}
								if (OpenUdidStore.udid == null) {
									// Last resort, so by this point OpenUdidStore.udid is never
									// null.
									OpenUdidStore.udid = OpenUdidStore.encode(UUID.randomUUID().toString());
								}
								Log.d("OpenUDID", OpenUdidStore.udid);
								Log.d("OpenUDID", "done");
							}
						}
					}
					// commit writes synchronously, so the stored value exists before this method
					// returns.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("openudid", OpenUdidStore.udid);
					editor.commit();
				} else {
					OpenUdidStore.udid = storedUdid;
				}
			}

			// Unlike the other hashes in this class, this value is not lowercased.
			openUdid = HashUtil.hash(OpenUdidStore.udid);
		}

		return openUdid != null ? openUdid : "unknown";
	}

}
