/*
 * Answers questions about the device's screen, network connection, installed packages, root
 * indicators and a developer setting, using the activity or context in ActivityHolder. Display
 * metrics are fetched lazily by initMetrics into static fields; the class initializer tries once,
 * and an empty result makes later calls retry. Network queries read the active NetworkInfo and
 * fall back to false or "none" when it is unavailable. The do-not-keep-activities check shares
 * openDialog with DialogShower, which sets it on the UI thread, and DialogDismissListener, which
 * clears it.
 */
package com.galvera.Galvera.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.galvera.Galvera.core.ActivityHolder;
import com.galvera.Galvera.util.DebugLog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DeviceInfo {

	/**
	 * Treated as missing while both width and height are zero; see hasMetrics.
	 */
	private static DisplayMetrics displayMetrics = null;

	/**
	 * -1 means no diagonal has been computed yet.
	 */
	private static double screenDiagonal = -1;
	private static int layoutCache = -1;
	private static int screenLayout = -1;

	private static int densityCache = -1;

	/**
	 * Non-null while the warning dialog is showing. This stops a second dialog from being queued.
	 */
	static AlertDialog openDialog = null;

	static {
		// At class load there may be no activity yet; in that case the metrics stay empty and are
		// fetched again on demand.
		initMetrics();
	}

	/**
	 * Matches interface names case-insensitively. Returns null if enumeration fails, name is null
	 * or nothing matches.
	 */
	public static NetworkInterface findNetworkInterface(String name) {
		List<NetworkInterface> interfaces = null;
		NetworkInterface iface = null;
		try {
			interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (Exception e) {
			return iface;
		}

		for (Iterator<NetworkInterface> iterator = interfaces.iterator(); iterator.hasNext();) {
			iface = iterator.next();
			if (name != null && iface.getName().equalsIgnoreCase(name)) {
				break;
			}
			// Reset on each miss so that a loop ending without a match returns null rather than
			// the last interface.
			iface = null;
		}
		return iface;
	}

	/**
	 * Requires a current activity, because getBaseContext is called on it directly. Returns true
	 * and queues a warning dialog when "always_finish_activities" equals 1.
	 */
	public static boolean isDoNotKeepActivitiesEnabled() {
		Context context = ActivityHolder.getActivity().getBaseContext();
		int setting = 0;
		if (context != null) {
			Class<?> settingsClass = null;
			String globalString = "System";
			// From API 17 the setting lives in Settings.Global; older releases read
			// Settings.System.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				globalString = "Global";
			}
			try {
				settingsClass = Class.forName("android.provider.Settings");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Method getInt = null;
			Class<?> globalSettings = null;
			if (settingsClass != null) {
				try {
					globalSettings = Class.forName("android.provider.Settings$" + globalString);
				} catch (Exception e) {}
				if (globalSettings != null) {
					try {
						getInt = globalSettings.getMethod("getInt", ContentResolver.class, String.class,
								int.class);
					} catch (Exception e) {}
					if (getInt != null) {
						try {
							// Default 0. Any reflection failure also leaves 0, so the method
							// reports false.
							setting = ((Integer) getInt.invoke(null, context.getContentResolver(),
									"always_finish_activities", 0)).intValue();
						} catch (Exception e) {}
					}
				}
			}
		}
		if (setting == 1) {
			DebugLog.log("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
			if (openDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getActivity());
				builder.setTitle("Galvera Couldn't Open");
				builder.setMessage("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
				builder.setOnDismissListener(new DialogDismissListener());
				// Dialog creation and show are posted to the UI thread through DialogShower.
				ActivityHolder.getActivity().runOnUiThread(new DialogShower(builder));
			}
		} else {
			return false;
		}
		return true;
	}

	public static boolean isSmallScreen() {
		// The diagonal is in inches, estimated from pixels divided by dpi.
		return getScreenDiagonal() < 6.7d;
	}

	public static final boolean isPackageInstalled(String packageName) {
		boolean result = false;
		Activity context = ActivityHolder.getActivity();
		if (context != null) {
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				result = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return result;
	}

	public static boolean isTablet() {
		// Because isSmallScreen is false only at 6.7 inches or more, this returns true exactly
		// when the diagonal is at least 6.7.
		return !isSmallScreen() && getScreenDiagonal() > 5.4d;
	}

	/**
	 * Wi-Fi counts as fast, and so do the listed 3G/4G mobile subtypes. Any other type or unlisted
	 * subtype leaves the result false.
	 */
	public static boolean isFastNetwork() {
		boolean isFast = false;
		NetworkInfo info = getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				isFast = true;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					isFast = true;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					isFast = false;
					break;
				}
			}
		} else {
			isFast = false;
		}
		return isFast;
	}

	/**
	 * Any connection that is neither Wi-Fi nor mobile also yields "none".
	 */
	public static String getNetworkType() {
		String type = "none";
		NetworkInfo info = getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				type = "wifi";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = "mobile";
			}
		}
		return type;
	}

	/**
	 * Averages two estimates, one from densityDpi and one from the physical xdpi/ydpi. For
	 * example, 1080x1920 at densityDpi 480 gives about 4.59, and at xdpi = ydpi = 440 about 5.01,
	 * so the result is about 4.80.
	 */
	public static double getScreenDiagonal() {
		initMetrics();

		if (hasMetrics()) {
			double m1 = Math.pow((double) displayMetrics.widthPixels / displayMetrics.densityDpi, 2);
			double m2 = Math.pow((double) displayMetrics.heightPixels / displayMetrics.densityDpi, 2);
			double m3 = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
			double m4 = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
			screenDiagonal = (Math.sqrt(m1 + m2) + Math.sqrt(m3 + m4)) / 2.0d;
		}

		// 4.5 is used only when metrics have never been available. Once a diagonal has been
		// computed, it is kept even if the metrics are later missing.
		if (!hasMetrics() && screenDiagonal == -1) {
			screenDiagonal = 4.5;
		}

		return screenDiagonal;
	}

	public static String getOsVersion() {
		return "" + android.os.Build.VERSION.SDK_INT;
	}

	public static String getDeviceModel() {
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	public static int getScreenLayout() {
		// Read once from the configuration. It stays -1 until a context exists.
		if (ActivityHolder.getContext() != null && screenLayout == -1) {
			screenLayout = ActivityHolder.getContext().getResources().getConfiguration().screenLayout;
		}
		return screenLayout;
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/**
	 * Reports root when the build tags contain "test-keys" or /system/app/Superuser.apk exists. An
	 * exception during the file check counts as not rooted.
	 */
	public static boolean isRooted() {
		boolean result = false;

		String tags = android.os.Build.TAGS;
		if (tags != null && tags.contains("test-keys"))
			result = true;
		if (!result) {
			try {
				if (new File("/system/app/Superuser.apk").exists())
					result = true;
			} catch (Exception e) {
			}
		}

		return result;
	}

	private static void initMetrics() {
		if (!hasMetrics()) {
			// A fresh DisplayMetrics stays all-zero if no activity or display is available, so
			// hasMetrics keeps returning false.
			displayMetrics = new DisplayMetrics();
			if (ActivityHolder.getActivity() != null
					&& ActivityHolder.getActivity().getWindowManager() != null
					&& ActivityHolder.getActivity().getWindowManager().getDefaultDisplay() != null) {
				ActivityHolder.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			}
		}
	}

	private static boolean hasMetrics() {
		return displayMetrics != null && (displayMetrics.widthPixels > 0 || displayMetrics.heightPixels > 0);
	}

	/**
	 * Returns null when there is no activity or connectivity service, or when the lookup throws,
	 * for example without ACCESS_NETWORK_STATE.
	 */
	private static NetworkInfo getActiveNetworkInfo() {
		NetworkInfo info = null;
		if (ActivityHolder.getActivity() != null) {
			ConnectivityManager cm = (ConnectivityManager) ActivityHolder.getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				try {
					info = cm.getActiveNetworkInfo();
				} catch (Exception e) {
					DebugLog.log("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
					info = null;
				}
			}
		}
		return info;
	}

}
