/*
 * Checks whether READ_PHONE_STATE and GET_ACCOUNTS are granted and asks the user for any that are
 * not. checkPermissions empties the shared static list, and then each check method adds its
 * permission to it when that permission is denied. requestPermissions sends the list exactly as it
 * stands, so the checks must run first. checkAndRequestPermissions runs both steps in that order.
 */
package com.mideno.atpass.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;

import java.util.ArrayList;

/**
 * This util class checks if required Permissions are granted to the app
 * and request for permissions if not yet granted
 */
public class CheckPermissionsUtil {
	/**
	 * Holds the permissions found denied by the latest checks. Because the list is static, every
	 * activity that calls this class shares it.
	 */
	protected static ArrayList<String> requestedPermissions = new ArrayList<String>();

	/**
	 * check permissions
	 * @param activity
	 */
	public static void checkPermissions ( Activity activity ) {
		// Clearing the list first drops the results of an earlier round, so a permission granted
		// since then is not requested again.
		requestedPermissions.clear();
		checkReadPhoneStatePermission(activity);
		checkGetAccountsPermission(activity);
	}

	/**
	 * Check android.permission.READ_PHONE_STATE
	 * @param act
	 * @return result
	 */
	public static int checkReadPhoneStatePermission (Activity act) {
		int result;
		// The check runs against the activity held by ApplicationManager. The passed activity is
		// used only for its class name in the log.
		if ( ContextCompat.checkSelfPermission(ApplicationManager.APPLICATION_ACTIVITY_INSTANCE, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
			result   =  PackageManager.PERMISSION_DENIED;
			Log.w( Constant.APP_LOG_TAG, act.getLocalClassName() + "->CheckPermissionsUtil.checkReadPhoneStatePermission READ_PHONE_STATE Not Granted");

			// If this method is called on its own, without checkPermissions, repeated calls add
			// the same permission to the list again.
			requestedPermissions .add(Manifest.permission.READ_PHONE_STATE);

		} else {
			result   =  PackageManager.PERMISSION_GRANTED;
			Log.i( Constant.APP_LOG_TAG, act.getLocalClassName() + "->CheckPermissionsUtil.checkReadPhoneStatePermission READ_PHONE_STATE GRANTED");
		}
		return result;
	}

	/**
	 * Check android.permission.GET_ACCOUNTS
	 * @param act
	 * @return result
	 */
	public static int checkGetAccountsPermission(Activity act) {
		int result;
		if ( ContextCompat.checkSelfPermission(ApplicationManager.APPLICATION_ACTIVITY_INSTANCE, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ) {
			result   =  PackageManager.PERMISSION_DENIED;
			Log.w( Constant.APP_LOG_TAG, act.getLocalClassName() + "->CheckPermissionsUtil.checkGetAccountsPermission GET_ACCOUNTS Not Granted" );

			requestedPermissions .add(Manifest.permission.GET_ACCOUNTS);


		} else {
			result   =  PackageManager.PERMISSION_GRANTED;
			Log.i( Constant.APP_LOG_TAG, act.getLocalClassName() + "->CheckPermissionsUtil.checkGetAccountsPermission GET_ACCOUNTS GRANTED");
		}
		return result;
	}

	/**
	 * Request Permissions
	 * @param activity
	 */
	public static void requestPermissions( final Activity activity ){
		// Sends all listed permissions in one request. The activity receives the answer under
		// Constant.REQUEST_PERMISSIONS.
		ActivityCompat.requestPermissions(activity, requestedPermissions.toArray(new String[requestedPermissions.size()]) , Constant.REQUEST_PERMISSIONS );
	}


	/**
	 * Checks Permissions and Requests for Permissions if not already Granted
	 * @param activity
	 */
	public static void checkAndRequestPermissions( final Activity activity ) {
		checkPermissions(activity);
		// The request is skipped when nothing was denied.
		if(requestedPermissions.size() > 0){
			requestPermissions(activity);
		}
	}
}
