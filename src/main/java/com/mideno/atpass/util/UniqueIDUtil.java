/*
 * Builds a per-device identifier string by joining the telephony device ID, the wlan0 MAC address,
 * a Google account e-mail and the ANDROID_ID setting, and keeps it in the static uniqueID field.
 * The static initializer computes it when the class is first loaded, so
 * ApplicationManager.APPLICATION_ACTIVITY_INSTANCE must already be set by then. Failing lookups
 * are caught and add "null" or a default value instead. On API 23 and later the account part comes
 * only from accountName, which setAccountName fills before rebuilding uniqueID. CryptoUtil derives
 * its key from uniqueID only when it initializes, so a rebuilt uniqueID reaches that key only
 * through CryptoUtil.initialize(true).
 */
package com.mideno.atpass.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class UniqueIDUtil {
	/**
	 * Empty until getAccountName finds a matching account or setAccountName accepts one; on API 23
	 * and later it is the only account source for uniqueID.
	 */
	protected static String accountName="";
	public static String uniqueID = "";
	
	static {
	// Pseudo-Unique ID built from device identifiers
		locateUniqueIDv2();
	}
	private static void locateUniqueID() {
		try {
			TelephonyManager tManager = (TelephonyManager) ApplicationManager.APPLICATION_ACTIVITY_INSTANCE
					.getSystemService(Context.TELEPHONY_SERVICE);
			uniqueID += tManager.getDeviceId();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {

			WifiManager manager = (WifiManager) ApplicationManager.APPLICATION_ACTIVITY_INSTANCE
					.getSystemService(Context.WIFI_SERVICE);
			uniqueID += manager.getConnectionInfo().getMacAddress();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			Pattern emailPattern=Pattern.compile(
					"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
					Pattern.CASE_INSENSITIVE);
			Account[] accounts = AccountManager
					.get(ApplicationManager.APPLICATION_ACTIVITY_INSTANCE)
					.getAccountsByType("com.google");
			for (Account account : accounts) {
			
				if (emailPattern.matcher(account.name).matches()) {
					uniqueID += account.name;
					break;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		uniqueID += Secure.ANDROID_ID;
	}
	private static void locateUniqueIDv2() {
		Log.d(Constant.APP_LOG_TAG,"UniqueIDUtil.locateUniqueIDv2 start");
		// Resetting first means repeated calls, such as the one from setAccountName, replace the
		// ID instead of appending to it. A null device ID is appended as the text "null" by string
		// concatenation.
		uniqueID = "";
		uniqueID += getDeviceId();
		uniqueID += getMacAddr();
		// Below API 23 (M) the installed accounts are scanned directly; from M on, the name given
		// to setAccountName is used, which is empty until that call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			uniqueID += getAccountName();
		} else {
			uniqueID += getAccountNameV2();
		}
		uniqueID += Secure.ANDROID_ID;
	}
	
	// 设备mac地址
	public static String getMacAddr() {
		// Returned unchanged when no interface is named wlan0 or the lookup throws; an empty
		// string is returned instead when wlan0 has no hardware address.
		String macAddress = "02:00:00:00:00:00";
		
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : interfaces) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}
					StringBuilder mac = new StringBuilder();
					for (byte b : macBytes) {
						// Each byte becomes two uppercase hex digits plus a colon, so bytes
						// 0x0A,0x1B give "0A:1B:", which the steps below trim and lowercase to
						// "0a:1b".
						mac.append(String.format("%02X:",b));
					}
					
					if (mac.length() > 0) {
						mac.deleteCharAt(mac.length() - 1);
					}
					macAddress = mac.toString().toLowerCase();
					break;
				}
			}
		} catch (Exception e) {
		}
		return macAddress;
	}
	
	public String getMacAddrV1() {
		String macAddress = "02:00:00:00:00:00";
		try {

			WifiManager manager = (WifiManager) ApplicationManager.APPLICATION_ACTIVITY_INSTANCE
					.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			macAddress = manager.getConnectionInfo().getMacAddress();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return macAddress;
	}
	
	// 序列号
	public static String getDeviceId() {
		String deviceID = null;
		try {
			TelephonyManager tManager = (TelephonyManager) ApplicationManager.APPLICATION_ACTIVITY_INSTANCE
					.getSystemService(Context.TELEPHONY_SERVICE);
			// From API 26 (O) the IMEI is tried first, with the MEID used on devices that have
			// none; earlier releases use getDeviceId. Any Throwable, such as a missing permission,
			// leaves null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				deviceID = tManager.getImei();
				if (deviceID == null) {
					deviceID = tManager.getMeid();
				}
			} else {
				deviceID = tManager.getDeviceId();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return deviceID;
	}
	
	// 邮箱
	public static String getAccountName() {
		
		// Accepts e-mail-like names: a local part of letters, digits and ._%+-, an @, a domain and
		// a 2 to 6 letter suffix, ignoring case.
		Pattern emailPattern=Pattern.compile(
		"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
		Pattern.CASE_INSENSITIVE);
		Account[] accounts = AccountManager
		.get(ApplicationManager.APPLICATION_ACTIVITY_INSTANCE)
		.getAccountsByType("com.google");
		if (accounts == null) {
		Log.w(Constant.APP_LOG_TAG,"UniqueIDUtil.getAccountName WARNING accounts is null.");
		}
		// Keeps the first matching name; if none matches, the previous accountName is returned,
		// which is "" on first use.
		for (Account account : accounts) {
		if (emailPattern.matcher(account.name).matches()) {
		accountName = account.name;
		break;
		}
	}
		return accountName;
	}
	
	public static String getAccountNameV2(){
		return accountName;
	}
	
	public static void setAccountName(String acName) {
		Pattern emailPattern=Pattern.compile(
					"^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
					Pattern.CASE_INSENSITIVE);
		// Names that fail the e-mail pattern are ignored and leave both accountName and uniqueID
		// unchanged; an accepted name rebuilds uniqueID at once.
		if (emailPattern.matcher(acName).matches()) {
			accountName = acName;
			locateUniqueIDv2();
		}
	}
	
	public static String retrieveAccountName() {
		return accountName;
	}
	
	public static boolean isAccountNameRetrieved() {
		return  (accountName != null && !accountName.isEmpty());
	}
}
